package ai.tain.reelso.widget.dday.models

import ai.tain.reelso.widget.common.BackgroundOpacity

/**
 * Data class for D-Day widget
 */
data class DdayData(
    val characterName: String,
    val characterImageUrl: String?,
    val ddayType: String,
    val ddayTypeLabel: String,
    val ddayDate: String,
    val threadId: String,
    val chatbotId: String,
    val dayCountFormat: DayCountFormat = DayCountFormat.PLUS_DAYS,
    val dateDisplayFormat: DateDisplayFormat = DateDisplayFormat.DOT,
    val backgroundOpacity: BackgroundOpacity = BackgroundOpacity.MEDIUM
)
