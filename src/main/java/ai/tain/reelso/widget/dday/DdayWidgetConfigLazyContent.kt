/*
 * Builds the rows of the D-Day widget settings list, and an instance can be passed as LazyColumn
 * content. Rows are added to the given LazyListScope in call order, so they appear in the order
 * written here. All choices live in MutableState objects owned by the caller. Each selector reads
 * the current value to mark the choice and writes a fixed string key back on click, while the
 * labels come from string resources.
 */
package ai.tain.reelso.widget.dday

import ai.tain.reelso.R
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** d-day 위젯 설정 LazyColumn 콘텐츠 */
internal class DdayWidgetConfigLazyContent(
    private val selectedCharacter: MutableState<CharacterData?>,
    private val selectedAnniversary: MutableState<AnniversaryData?>,
    private val selectedDayFormat: MutableState<String>,
    private val selectedDateFormat: MutableState<String>,
    private val selectedOpacity: MutableState<String>,
    private val selectedBackgroundImageSource: MutableState<String>
) : (LazyListScope) -> Unit {
    /**
     * with() makes the scope the receiver, so item and items append rows to it.
     */
    override fun invoke(lazyColumn: LazyListScope) = with(lazyColumn) {
    // 기념일 목록 (캐릭터 선택 시)
    if (selectedCharacter.value != null) {
        val character = selectedCharacter.value!!
        // If the selected character has no anniversaries, neither the title nor any rows are
        // emitted.
        if (character.anniversaries.isNotEmpty()) {
            item {
                SectionTitle("기념일 선택")
            }

            // One row per anniversary. A row counts as selected when its id equals the stored
            // anniversary's id, so it still matches when the stored object is a different
            // instance. Clicking the row stores that anniversary.
            items(character.anniversaries) { anniv ->
                val isSelected = selectedAnniversary.value?.id == anniv.id

                AnniversaryItem(
                    anniversary = anniv,
                    isSelected = isSelected,
                    onClick = {
                        selectedAnniversary.value = anniv
                    }
                )
            }
        }
    }

    // 날짜 표시 방식
    item {
        SectionTitle(stringResource(R.string.widget_date_display))

        val dayFormatDdayLabel = stringResource(R.string.dday_format_dday_label)
        val dayFormat100d = stringResource(R.string.dday_format_100d)
        val dayFormatDdash100 = stringResource(R.string.dday_format_d100)

        // Each pair is a stored key and its shown label, and only the key is written. For example,
        // picking the dday_format_100d label stores "days_only".
        val formatOptions = listOf(
            "plus_days" to dayFormatDdayLabel,
            "days_only" to dayFormat100d,
            "full_text" to dayFormatDdash100
        )

        FormatSelector(
            options = formatOptions,
            selected = selectedDayFormat.value,
            onSelected = { selectedDayFormat.value = it }
        )
    }

    // 날짜 형식 (dot / standard / slash)
    item {
        SectionTitle(stringResource(R.string.widget_date_format))

        val dateFormatDot = stringResource(R.string.dday_date_format_dot)
        val dateFormatFull = stringResource(R.string.dday_date_format_full)
        val dateFormatShort = stringResource(R.string.dday_date_format_short)

        // The stored values are the DateDisplayFormat names the widget reads.
        val formatOptions = listOf(
            "dot" to dateFormatDot,
            "standard" to dateFormatFull,
            "slash" to dateFormatShort
        )

        FormatSelector(
            options = formatOptions,
            selected = selectedDateFormat.value,
            onSelected = { selectedDateFormat.value = it }
        )
    }

    // 배경 투명도
    item {
        SectionTitle(stringResource(R.string.dday_config_background))

        val opacityLight = stringResource(R.string.dday_opacity_light)
        val opacityMedium = stringResource(R.string.dday_opacity_medium)
        val opacityDark = stringResource(R.string.dday_opacity_dark)

        // selectedOpacity receives "light", "medium" or "dark", never the localized label.
        val opacityOptions = listOf(
            "light" to opacityLight,
            "medium" to opacityMedium,
            "dark" to opacityDark
        )

        FormatSelector(
            options = opacityOptions,
            selected = selectedOpacity.value,
            onSelected = { selectedOpacity.value = it }
        )
    }

    // 배경 이미지 선택
    item {
        SectionTitle(stringResource(R.string.dday_config_background_image))

        val bgCharacterProfile = stringResource(R.string.dday_background_character_profile)
        val bgCoupleHome = stringResource(R.string.dday_background_couple_home)

        // There are two background sources, so selecting one stores "character_profile" or
        // "couple_home".
        val bgOptions = listOf(
            "character_profile" to bgCharacterProfile,
            "couple_home" to bgCoupleHome
        )

        FormatSelector(
            options = bgOptions,
            selected = selectedBackgroundImageSource.value,
            onSelected = { selectedBackgroundImageSource.value = it }
        )
    }

    // 하단 여백
    item {
        // Leaves 16 dp of space below the last selector.
        Spacer(modifier = Modifier.height(16.dp))
    }
    }
}
