package ai.tain.reelso.widget.common

import android.content.Context
import androidx.glance.GlanceId
import org.json.JSONException

/**
 * Interface for widgets that can be manually updated
 */
interface UpdatableGlanceWidget {
    /**
     * Force update the widget
     * @param context The context
     * @param glanceId The Glance ID of the widget to update
     */
    @Throws(JSONException::class)
    suspend fun forceUpdate(context: Context, glanceId: GlanceId)
}
