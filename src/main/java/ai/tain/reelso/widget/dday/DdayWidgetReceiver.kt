/*
 * Supplies the D-Day Glance widget to the shared receiver base class. When a widget's settings
 * must be deleted, it passes the widget id to deleteDdayWidgetConfig.
 */
package ai.tain.reelso.widget.dday

import ai.tain.reelso.widget.common.BaseWidgetReceiver
import ai.tain.reelso.widget.dday.config.deleteDdayWidgetConfig

import android.content.Context

import androidx.glance.appwidget.GlanceAppWidget

/**
 * D-Day 위젯 리시버 (BaseWidgetReceiver 상속)
 */
class DdayWidgetReceiver : BaseWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = DdayWidget()

    override fun deleteWidgetConfig(context: Context, widgetId: Int) {
        deleteDdayWidgetConfig(context, widgetId)
    }
}
