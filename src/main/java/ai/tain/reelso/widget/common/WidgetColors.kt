package ai.tain.reelso.widget.common

import androidx.compose.ui.graphics.Color

/**
 * Common color constants used across multiple widgets
 */
object WidgetColors {
    /**
     * Red heart color used in widgets
     */
    val heartColor = Color(0xFFFF6B6B)
    
    /**
     * Default text color
     */
    val defaultTextColor = Color(0xFF595858)
    
    /**
     * Default background color (pinkish)
     */
    val defaultBackgroundColor = Color(0xFFFEF2F6)
}
