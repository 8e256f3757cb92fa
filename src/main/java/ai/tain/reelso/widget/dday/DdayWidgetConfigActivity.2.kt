package ai.tain.reelso.widget.dday

import ai.tain.reelso.R
import ai.tain.reelso.widget.dday.config.DdayWidgetConfig
import ai.tain.reelso.widget.dday.config.getDdayWidgetConfig
import android.content.Context
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "DdayWidgetConfig"

/**
 * Main configuration screen for D-day widget
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DdayWidgetConfigScreen(
    widgetId: Int,
    onConfigComplete: (DdayWidgetConfig) -> Unit,
    onCancel: () -> Unit
) {
    val context = LocalContext.current
    // Both loads are wrapped in remember without keys, so they run once per composition.
    // Preference changes made while the screen is open do not show until it is recreated.
    val characters = remember { loadCharacters(context) }
    val existingConfig = remember { getDdayWidgetConfig(context, widgetId) }

    // Initialize state
    var selectedCharacter by remember { mutableStateOf<CharacterData?>(null) }
    var selectedAnniversary by remember { mutableStateOf<AnniversaryData?>(null) }
    // When there is no saved config, these defaults apply. Each must equal the first element of an
    // option pair in the matching FormatSelector below, or no option appears selected.
    var selectedDayFormat by remember { mutableStateOf(existingConfig?.dayCountFormat ?: "plus_days") }
    var selectedDateFormat by remember { mutableStateOf(existingConfig?.dateDisplayFormat ?: "dot") }
    var selectedOpacity by remember { mutableStateOf(existingConfig?.backgroundOpacity ?: "medium") }
    var selectedBackgroundImageSource by remember { mutableStateOf(existingConfig?.backgroundImageSource ?: "character_profile") }

    // Auto-select main character (first one)
    LaunchedEffect(characters) {
        Log.d(TAG, "LaunchedEffect - characters: ${characters.size}")
        // The null check keeps a re-run of this effect from replacing a character already chosen.
        // Since `characters` is remembered, the key does not change during the composition.
        if (characters.isNotEmpty() && selectedCharacter == null) {
            // Use the first character as main character
            val mainCharacter = characters.first()
            Log.d(TAG, "Auto-selecting main character: ${mainCharacter.name}")
            selectedCharacter = mainCharacter

            // Select saved anniversary or first one
            if (existingConfig != null) {
                // The saved anniversary is matched by id. If it no longer exists, the first one is
                // used. If the list is empty, the selection stays null and Apply stays disabled.
                val savedAnniversary = mainCharacter.anniversaries.find { it.id == existingConfig.anniversaryId }
                selectedAnniversary = savedAnniversary ?: mainCharacter.anniversaries.firstOrNull()
            } else {
                selectedAnniversary = mainCharacter.anniversaries.firstOrNull()
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.dday_widget_config_title)) },
                navigationIcon = {
                    IconButton(onClick = onCancel) {
                        // The close icon is the only cancel path on this screen. It calls onCancel
                        // without building a config.
                        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.dday_cancel))
                    }
                },
                actions = {
                    TextButton(
                        onClick = {
                            selectedCharacter?.let { character ->
                                selectedAnniversary?.let { anniversary ->
                                    val config = DdayWidgetConfig(
                                        threadId = character.threadId,
                                        chatbotId = character.chatbotId,
                                        anniversaryId = anniversary.id,
                                        anniversaryLabel = anniversary.label,
                                        anniversaryDate = anniversary.date,
                                        anniversaryType = anniversary.type,
                                        characterName = character.name,
                                        characterImageUrl = character.characterImageUrl,
                                        homeBackgroundImageUrl = character.homeBackgroundImageUrl,
                                        dayCountFormat = selectedDayFormat,
                                        dateDisplayFormat = selectedDateFormat,
                                        backgroundOpacity = selectedOpacity,
                                        backgroundImageSource = selectedBackgroundImageSource
                                    )
                                    // This is reached only when both selections are non-null,
                                    // which matches the `enabled` condition below. A disabled
                                    // button and a silent no-op therefore cover the same state.
                                    onConfigComplete(config)
                                }
                            }
                        },
                        enabled = selectedCharacter != null && selectedAnniversary != null
                    ) {
                        Text(stringResource(R.string.dday_apply))
                    }
                }
            )
        }
    ) { paddingValues ->
        if (characters.isEmpty()) {
            // No characters available
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(R.string.dday_no_characters),
                        fontSize = 18.sp
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = stringResource(R.string.dday_no_characters_hint),
                        color = Color.Gray
                    )
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Anniversary selection section
                item {
                    SectionTitle(stringResource(R.string.dday_select_anniversary))
                }

                // On the first frame selectedCharacter is still null because the effect has not
                // run yet. Only the section title shows until the auto-selection lands.
                selectedCharacter?.let { character ->
                    items(character.anniversaries) { anniversary ->
                        AnniversaryItem(
                            anniversary = anniversary,
                            isSelected = selectedAnniversary?.id == anniversary.id,
                            onClick = {
                                selectedAnniversary = anniversary
                            }
                        )
                    }
                }

                // Day count format section
                item {
                    SectionTitle(stringResource(R.string.dday_day_count_format))
                }

                item {
                    // Each pair is (stored value, display label). Only the first element is saved
                    // in the config. The label is sample text, so it can change without affecting
                    // saved configs.
                    FormatSelector(
                        options = listOf(
                            "d_day" to "D-DAY",
                            "days_remaining" to "D-30",
                            "plus_days" to "D+30"
                        ),
                        selectedValue = selectedDayFormat,
                        onSelect = { selectedDayFormat = it }
                    )
                }

                // Date display format section
                item {
                    SectionTitle(stringResource(R.string.dday_date_display_format))
                }

                item {
                    FormatSelector(
                        options = listOf(
                            "dot" to "2026.03.15",
                            "korean" to "2026년 3월 15일",
                            "month_day" to "3월 15일"
                        ),
                        selectedValue = selectedDateFormat,
                        onSelect = { selectedDateFormat = it }
                    )
                }

                // Background opacity section
                item {
                    SectionTitle(stringResource(R.string.dday_background_opacity))
                }

                item {
                    FormatSelector(
                        options = listOf(
                            "transparent" to "투명",
                            "semi" to "반투명",
                            "medium" to "중간",
                            "opaque" to "불투명"
                        ),
                        selectedValue = selectedOpacity,
                        onSelect = { selectedOpacity = it }
                    )
                }

                // Background image source section
                item {
                    SectionTitle(stringResource(R.string.dday_background_image_source))
                }

                item {
                    FormatSelector(
                        options = listOf(
                            "character_profile" to "캐릭터 프로필",
                            "home_background" to "홈 배경화면"
                        ),
                        selectedValue = selectedBackgroundImageSource,
                        onSelect = { selectedBackgroundImageSource = it }
                    )
                }
            }
        }
    }
}

@Composable
fun SectionTitle(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(vertical = 8.dp),
        color = Color.Gray,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium
    )
}

@Composable
fun AnniversaryItem(
    anniversary: AnniversaryData,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (isSelected) Color(0xFFFEF2F6) else Color(0xFFF5F5F5))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = anniversary.label,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            Text(
                text = anniversary.date,
                color = Color.Gray,
                fontSize = 12.sp
            )
        }
        if (isSelected) {
            Text(
                text = "✓",
                color = Color(0xFFFF6B6B),
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
fun FormatSelector(
    options: List<Pair<String, String>>,
    selectedValue: String,
    onSelect: (String) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Every option gets weight 1f, so the row's width is split evenly. Two options get half
        // each, and four options get a quarter each.
        options.forEach { (value, label) ->
            val isSelected = selectedValue == value
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (isSelected) Color(0xFFFF6B6B) else Color(0xFFF5F5F5))
                    .clickable { onSelect(value) }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = label,
                    color = if (isSelected) Color.White else Color.Black,
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal
                )
            }
        }
    }
}

/**
 * Load characters from SharedPreferences
 */
private fun loadCharacters(context: Context): List<CharacterData> {
    val prefs = context.getSharedPreferences("ReelsoWidgetPrefs", Context.MODE_PRIVATE)
    // A missing key yields an empty list, which leads to the "no characters" screen.
    val jsonString = prefs.getString("dday_widget_data", null) ?: return emptyList()

    return try {
        val json = JSONObject(jsonString)
        val characterName = json.optString("characterName", "")

        // An empty or missing characterName counts as no data, even when the other fields are
        // present.
        if (characterName.isEmpty()) return emptyList()

        // A missing anniversaries array still produces a character, but with no anniversaries, so
        // nothing can be selected and Apply stays disabled.
        val anniversariesJson = json.optJSONArray("anniversaries") ?: JSONArray()
        val anniversaries = mutableListOf<AnniversaryData>()

        for (j in 0 until anniversariesJson.length()) {
            // getJSONObject throws if an element is not an object. The catch below then discards
            // the whole load, not just that entry.
            val annivJson = anniversariesJson.getJSONObject(j)
            anniversaries.add(
                AnniversaryData(
                    id = annivJson.optString("id", ""),
                    type = annivJson.optString("type", ""),
                    label = annivJson.optString("label", ""),
                    date = annivJson.optString("date", "")
                )
            )
        }

        listOf(
            CharacterData(
                threadId = json.optString("threadId", ""),
                chatbotId = json.optString("chatbotId", ""),
                name = characterName,
                characterImageUrl = json.optString("characterImageUrl", "").takeIf { it.isNotEmpty() },
                homeBackgroundImageUrl = json.optString("homeBackgroundImageUrl", "").takeIf { it.isNotEmpty() },
                anniversaries = anniversaries
            )
        )
    } catch (e: Exception) {
        // Any parse failure gives the same empty result as no data, so the user sees the "no
        // characters" screen instead of a partial list.
        emptyList()
    }
}
