// Stand-in for the home-screen launcher, the widgets' host: it places widgets through Robolectric's
// AppWidgetManager, removes them with the launcher's delete broadcast, and reads what a placed
// widget shows. Glance redraws through WorkManager, which runs here on a synchronous executor.
package launcher

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class Launcher(private val context: Context) {
    private val manager = AppWidgetManager.getInstance(context)

    init {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    /**
     * Places a widget of [receiver]'s kind under [appWidgetId], [widthDp] by [heightDp] on the home
     * screen, and asks it to draw itself.
     */
    fun place(receiver: Class<out BroadcastReceiver>, appWidgetId: Int, widthDp: Int = 160, heightDp: Int = 160) {
        val provider = ComponentName(context, receiver)
        shadowOf(manager).addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = provider })
        shadowOf(manager).bindAppWidgetId(appWidgetId, provider)
        manager.updateAppWidgetOptions(appWidgetId, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp)
            putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(widthDp.toFloat(), heightDp.toFloat())))
        })
        deliver(receiver, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId)))
    }

    /** Removes widgets from the home screen: one delete broadcast a widget. */
    fun remove(receiver: Class<out BroadcastReceiver>, vararg appWidgetIds: Int) {
        appWidgetIds.forEach {
            deliver(receiver, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it))
        }
    }

    /** The system sends widget broadcasts to the provider itself, whatever its intent filter. */
    private fun deliver(receiver: Class<out BroadcastReceiver>, intent: Intent) {
        val instance = receiver.getDeclaredConstructor().newInstance()
        instance.setPendingResult(pendingResult.invoke(null, 0, null, null, false) as BroadcastReceiver.PendingResult)
        instance.onReceive(context, intent.setComponent(ComponentName(context, receiver)))
        settle()
    }

    /** Taps the widget under [appWidgetId] where [text] is shown (or on the whole widget). */
    fun tap(appWidgetId: Int, text: String? = null) {
        val all = views(shadowOf(manager).getViewFor(appWidgetId))
        var view: View? = all.firstOrNull { it is TextView && it.text.toString() == text }
            ?: all.firstOrNull { it.hasOnClickListeners() }
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        checkNotNull(view) { "nothing to tap" }.performClick()
        settle()
    }

    /**
     * Lets posted work, delayed redraws and WorkManager jobs run: the main clock moves 10 s while
     * the background threads get real time to finish what they started.
     */
    fun settle() {
        repeat(100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /** The texts the widget under [appWidgetId] shows now, in layout order. */
    fun texts(appWidgetId: Int): List<String> = texts(shadowOf(manager).getViewFor(appWidgetId))

    companion object {
        // what Robolectric gives a receiver it delivers to, so that goAsync works
        private val pendingResult = ShadowBroadcastPendingResult::class.java.getDeclaredMethod(
            "create", Int::class.java, String::class.java, Bundle::class.java, Boolean::class.java
        ).apply { isAccessible = true }

        fun texts(view: View?): List<String> = views(view).filterIsInstance<TextView>().map { it.text.toString() }

        /** The bitmaps shown by the image views under [view]. */
        fun bitmaps(view: View?): List<Bitmap> = views(view).filterIsInstance<ImageView>()
            .mapNotNull { (it.drawable as? BitmapDrawable)?.bitmap }

        /** [view] and all the views under it, in layout order. */
        fun views(view: View?): List<View> = when (view) {
            null -> emptyList()
            is ViewGroup -> listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
            else -> listOf(view)
        }
    }
}
