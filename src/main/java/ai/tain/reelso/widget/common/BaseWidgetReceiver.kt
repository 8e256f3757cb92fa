package ai.tain.reelso.widget.common

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/**
 * Glance receiver shared by the widgets: when the launcher deletes widgets, each deleted id's
 * stored config is removed through the subclass.
 */
abstract class BaseWidgetReceiver : GlanceAppWidgetReceiver() {

    abstract fun deleteWidgetConfig(context: Context, widgetId: Int)

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        appWidgetIds.forEach { deleteWidgetConfig(context, it) }
    }
}
