package ai.tain.reelso.widget.common

/**
 * Interface for widget configurations that can be serialized to JSON
 */
interface WidgetConfig {
    /**
     * The result is stored verbatim by WidgetConfigManager.saveConfig under a per-widget key.
     */
    fun toJson(): String
}
