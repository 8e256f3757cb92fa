/*
 * Supplies the RecentChatsWidget for this receiver to host and routes per-widget config deletion
 * to deleteRecentChatsWidgetConfig.
 */
package ai.tain.reelso.widget.recentchats

import ai.tain.reelso.widget.common.BaseWidgetReceiver
import ai.tain.reelso.widget.recentchats.config.deleteRecentChatsWidgetConfig
import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget

/**
 * Receiver for the Recent Chats widget
 */
class RecentChatsWidgetReceiver : BaseWidgetReceiver() {
    /**
     * Created once, when the receiver is constructed.
     */
    override val glanceAppWidget: GlanceAppWidget = RecentChatsWidget()
    
    override fun deleteWidgetConfig(context: Context, widgetId: Int) {
        deleteRecentChatsWidgetConfig(context, widgetId)
    }
}
