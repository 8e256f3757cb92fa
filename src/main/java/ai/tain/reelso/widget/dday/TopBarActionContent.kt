/*
 * Renders the done button for the widget configuration top bar. It gathers the character,
 * anniversary and format selections from shared Compose state into a DdayWidgetConfig and passes
 * that to onConfigComplete. The button stays disabled until both a character and an anniversary
 * are chosen, and the click handler checks the same condition again before building the config.
 * The format, opacity and background-source strings are passed through exactly as held in their
 * states.
 */
package ai.tain.reelso.widget.dday

import ai.tain.reelso.R
import ai.tain.reelso.widget.dday.config.DdayWidgetConfig
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

/**
 * Each MutableState is owned by the caller and is only read here, because nothing in this class
 * writes to them.
 */
internal class TopBarActionContent(
    val onConfigComplete: (DdayWidgetConfig) -> Unit,
    val selectedCharacter: MutableState<CharacterData?>,
    val selectedAnniversary: MutableState<AnniversaryData?>,
    val selectedDayFormat: MutableState<String>,
    val selectedDateFormat: MutableState<String>,
    val selectedOpacity: MutableState<String>,
    val selectedBackgroundImageSource: MutableState<String>,
) {
    @Composable
    operator fun RowScope.invoke() {
        TextButton(
            onClick = {
                val character = selectedCharacter.value
                val anniversary = selectedAnniversary.value
                if (character != null && anniversary != null) {
                    // The character supplies the thread, chatbot, name and image fields, the
                    // anniversary supplies the id, label and date, and the remaining four fields
                    // come straight from their state holders.
                    onConfigComplete(
                        DdayWidgetConfig(
                            threadId = character.threadId,
                            chatbotId = character.chatbotId,
                            characterName = character.name,
                            characterImageUrl = character.imageUrl,
                            homeBackgroundImageUrl = character.homeBackgroundImageUrl,
                            anniversaryId = anniversary.id,
                            anniversaryLabel = anniversary.label,
                            anniversaryDate = anniversary.date,
                            dayCountFormat = selectedDayFormat.value,
                            dateDisplayFormat = selectedDateFormat.value,
                            backgroundOpacity = selectedOpacity.value,
                            backgroundImageSource = selectedBackgroundImageSource.value,
                        )
                    )
                }
            },
            enabled = selectedCharacter.value != null && selectedAnniversary.value != null
        ) {
            Text(stringResource(R.string.dday_widget_config_done))
        }
    }
}
