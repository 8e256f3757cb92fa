/*
 * Lets the user configure one D-day home screen widget. The activity reads the widget id from its
 * launch intent and shows the Compose screen. When onSave is called, it writes the config JSON to
 * shared preferences, returns RESULT_OK with that id, finishes, and 300 ms later refreshes the
 * matching Glance widget. The screen loads the stored character and any saved config once. It
 * keeps the character, the anniversary and four format choices in separate MutableState holders,
 * and passes those same holders to the top-bar action and to the list content. loadCharacters
 * turns the stored widget JSON into at most one CharacterData.
 */
package ai.tain.reelso.widget.dday

import ai.tain.reelso.R
import ai.tain.reelso.widget.common.WidgetConfigManager
import ai.tain.reelso.widget.dday.config.DdayWidgetConfig
import ai.tain.reelso.widget.dday.config.getDdayWidgetConfig
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Configuration Activity for Dday Widget
 * Shown when user adds a new D-day widget
 */
class DdayWidgetConfigActivity : ComponentActivity() {
    
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the launch extra. saveConfigAndFinish and
     * its delayed update both read it, to build the preferences key and to find the widget to
     * refresh.
     */
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
    
    /**
     * Attach base context with the app's selected locale
     */
    override fun attachBaseContext(newBase: Context) {
        // Copies the incoming configuration so that only the locale changes. The first entry of
        // the app's default locale list is used, and when that list has no entry the original
        // locale is kept.
        val config = Configuration(newBase.resources.configuration)
        val locale = androidx.core.os.LocaleListCompat.getDefault()[0]
        if (locale != null) {
            config.setLocale(locale)
        }
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }
    
    /**
     * The order matters here: the id is read and checked first, then a cancelled result is set
     * before any UI. Closing the screen by back or the close button therefore reports
     * RESULT_CANCELED, which the widget host treats as not adding the widget. Only
     * saveConfigAndFinish replaces it with RESULT_OK.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Get widget ID from intent
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        
        // If no valid widget ID, finish
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // A launch without a widget id has nothing to configure, so it returns cancelled at
            // once without showing any UI.
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        
        // Set result to CANCELED by default
        setResult(RESULT_CANCELED)
        
        // onCancel only finishes, leaving the RESULT_CANCELED set above in place.
        setContent {
            MaterialTheme {
                DdayWidgetConfigScreen(
                    appWidgetId = appWidgetId,
                    onSave = { config ->
                        saveConfigAndFinish(config)
                    },
                    onCancel = {
                        finish()
                    }
                )
            }
        }
    }
    
    /**
     * Runs the save in a fixed order: persist the JSON, set RESULT_OK with the widget id, finish,
     * then schedule the refresh. Example: for widget id 42 the JSON is stored under the key
     * keyForWidget builds from PREFS_NAME and 42, and the refresh later skips every Glance id
     * whose app widget id is not 42.
     */
    private fun saveConfigAndFinish(config: DdayWidgetConfig) {
        android.util.Log.d("DdayWidgetConfig", "=== SAVING CONFIG ===")
        android.util.Log.d("DdayWidgetConfig", "Widget ID: $appWidgetId")
        android.util.Log.d("DdayWidgetConfig", "Config: ${config.toJson()}")
        
        // Save config synchronously using commit() instead of apply()
        val ctx = applicationContext
        // The application context is captured so that the delayed block below, which runs after
        // finish(), works with a context that outlives this activity.
        val prefs = ctx.getSharedPreferences(DdayWidgetConfig.PREFS_NAME, Context.MODE_PRIVATE)
        val key = WidgetConfigManager.keyForWidget(DdayWidgetConfig.PREFS_NAME, appWidgetId)
        // The write has completed when this returns, before the result is delivered and before the
        // refresh is scheduled.
        prefs.edit().putString(key, config.toJson()).commit()  // commit() is synchronous
        
        // Set result and finish before triggering update
        val resultValue = Intent().apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        setResult(RESULT_OK, resultValue)
        finish()
        
        // Delay widget update
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            // This block runs on the main looper 300 ms after finish(). GlobalScope.launch with no
            // dispatcher runs the suspend Glance calls on Dispatchers.Default, and since the
            // activity is gone, failures can only be reported through the log.
            android.util.Log.d("DdayWidgetConfig", "Executing delayed widget update...")
            // Launch in GlobalScope so it's not tied to the activity lifecycle
            kotlinx.coroutines.GlobalScope.launch {
                try {
                    val manager = androidx.glance.appwidget.GlanceAppWidgetManager(ctx)
                    // Lists every placed DdayWidget instance; each GlanceId is mapped back to its
                    // platform app widget id to find the one just configured.
                    val glanceIds = manager.getGlanceIds(DdayWidget::class.java)
                    android.util.Log.d("DdayWidgetConfig", "Found ${glanceIds.size} Glance widgets")
                    
                    for (glanceId in glanceIds) {
                        val widgetId = manager.getAppWidgetId(glanceId)
                        android.util.Log.d("DdayWidgetConfig", "Checking widget $widgetId against target $appWidgetId")
                        
                        // Only the first match is refreshed and the loop then stops; if no
                        // instance matches, nothing is updated and no error is logged.
                        if (widgetId == appWidgetId) {
                            android.util.Log.d("DdayWidgetConfig", "Found matching widget, calling forceUpdate...")
                            // A new DdayWidget instance is created just to call forceUpdate with
                            // the application context and the matched GlanceId.
                            DdayWidget().forceUpdate(ctx, glanceId)
                            android.util.Log.d("DdayWidgetConfig", "forceUpdate() completed for widget $appWidgetId")
                            break
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from the lookup or the update lands here and is only logged;
                    // the saved config stays in preferences.
                    android.util.Log.e("DdayWidgetConfig", "Delayed update failed", e)
                }
            }
        }, 300)
    }
}

/**
 * Log tag for the top-level composables below; the activity writes the same text inline in its own
 * log calls.
 */
private const val TAG = "DdayWidgetConfig"

/**
 * Main configuration screen for D-day widget
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DdayWidgetConfigScreen(
    appWidgetId: Int,
    onSave: (DdayWidgetConfig) -> Unit,
    onCancel: () -> Unit
) {
    // Because of remember, both loads run once per composition rather than on every recomposition.
    // A null existingConfig makes each setting below fall back to its default.
    val context = LocalContext.current
    val characters = remember { loadCharacters(context) }
    val existingConfig = remember { getDdayWidgetConfig(context, appWidgetId) }

    // Initialize state
    val selectedCharacter = remember { mutableStateOf<CharacterData?>(null) }
    // Character and anniversary start as null and are filled in by the LaunchedEffect below, which
    // looks them up in the loaded list instead of building them from existingConfig.
    val selectedAnniversary = remember { mutableStateOf<AnniversaryData?>(null) }
    // When there is no saved config, these defaults apply. Each must equal the first element of an
    // option pair in the matching FormatSelector of DdayWidgetConfigLazyContent, or no option
    // appears selected.
    val selectedDayFormat = remember { mutableStateOf(existingConfig?.dayCountFormat ?: "plus_days") }
    val selectedDateFormat = remember { mutableStateOf(existingConfig?.dateDisplayFormat ?: "dot") }
    val selectedOpacity = remember { mutableStateOf(existingConfig?.backgroundOpacity ?: "medium") }
    val selectedBackgroundImageSource = remember { mutableStateOf(existingConfig?.backgroundImageSource ?: "character_profile") }

    // Auto-select main character (first one)
    LaunchedEffect(characters) {
        // Keyed on the remembered list, this runs once on first composition; the null check keeps
        // it from overwriting a selection if it ever runs again.
        Log.d(TAG, "LaunchedEffect - characters: ${characters.size}")
        // With no characters nothing is selected, and the empty-state message below is shown
        // instead of the list.
        if (characters.isNotEmpty() && selectedCharacter.value == null) {
            // Use the first character as main character
            val mainCharacter = characters.first()
            Log.d(TAG, "Auto-selecting main character: ${mainCharacter.name}")
            selectedCharacter.value = mainCharacter

            // Select saved anniversary or first one
            if (existingConfig != null) {
                // Example: with anniversaries "a" and "b" and a saved anniversaryId of "b", "b" is
                // selected. If the saved id is no longer present, the first one, "a", is picked.
                // With no anniversaries the selection stays null.
                val savedAnniversary = mainCharacter.anniversaries.find { it.id == existingConfig.anniversaryId }
                selectedAnniversary.value = savedAnniversary ?: mainCharacter.anniversaries.firstOrNull()
            } else {
                selectedAnniversary.value = mainCharacter.anniversaries.firstOrNull()
            }
        }
    }

    // The close button calls onCancel. The action slot receives the MutableState objects
    // themselves rather than their current values.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.dday_widget_config_title)) },
                navigationIcon = {
                    IconButton(onClick = onCancel) {
                        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.dday_cancel))
                    }
                },
                actions = {
                    with(
                        TopBarActionContent(
                            onSave, selectedCharacter, selectedAnniversary, selectedDayFormat,
                            selectedDateFormat, selectedOpacity, selectedBackgroundImageSource
                        )
                    ) { invoke() }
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
            // The Scaffold padding is applied before the extra 16 dp so the list clears the top
            // bar. The items come from DdayWidgetConfigLazyContent, which receives the same
            // MutableState objects as the top-bar action.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                content = DdayWidgetConfigLazyContent(
                    selectedCharacter, selectedAnniversary, selectedDayFormat,
                    selectedDateFormat, selectedOpacity, selectedBackgroundImageSource
                )
            )
        }
    }
}

/**
 * Small gray medium-weight heading text with 8 dp of vertical padding.
 */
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

/**
 * One clickable row per anniversary, showing its label above its date text. The modifiers clip to
 * the rounded shape before drawing the background and handling clicks, and pad last so the whole
 * padded row is the tap target. The Column's weight(1f) takes the free width, so the check mark,
 * drawn only when isSelected, sits at the end.
 */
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

/**
 * Draws one equal-width tile per option in a single row; each Pair is (stored value, shown label).
 * A tile is highlighted when its value equals selected, so no tile is highlighted if selected
 * matches nothing, and duplicate values highlight together. A tap only reports the value through
 * onSelected; the caller must write it into its state for the highlight to move.
 */
@Composable
fun FormatSelector(
    options: List<Pair<String, String>>,
    selected: String,
    onSelected: (String) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        options.forEach { (value, label) ->
            val isSelected = selected == value
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (isSelected) Color(0xFFFF6B6B) else Color(0xFFF5F5F5))
                    .clickable { onSelected(value) }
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
    // Returns at most one character, built from the single JSON object stored under
    // dday_widget_data, so characters.first() in the screen is that character.
    val prefs = context.getSharedPreferences("ReelsoWidgetPrefs", Context.MODE_PRIVATE)
    // A missing entry gives an empty list.
    val jsonString = prefs.getString("dday_widget_data", null) ?: return emptyList()

    return try {
        val json = JSONObject(jsonString)
        val characterName = json.optString("characterName", "")

        // A blank or missing characterName means there is no character; this return leaves the
        // whole function, not just the try.
        if (characterName.isEmpty()) return emptyList()

        // A missing anniversaries array gives a character with no anniversaries.
        val anniversariesJson = json.optJSONArray("anniversaries") ?: JSONArray()
        val anniversaries = mutableListOf<AnniversaryData>()

        // Missing anniversary fields become empty strings. An array element that is not an object
        // makes getJSONObject throw, and the catch then discards the whole character, not just
        // that entry.
        for (j in 0 until anniversariesJson.length()) {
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

        // Example: {"characterName":"A","characterImageUrl":"","anniversaries":[{"id":"1"}]} gives
        // one character named A with a null imageUrl and an empty threadId. Its one anniversary
        // has id "1" and empty type, label and date.
        listOf(
            CharacterData(
                threadId = json.optString("threadId", ""),
                chatbotId = json.optString("chatbotId", ""),
                name = characterName,
                imageUrl = json.optString("characterImageUrl", "").takeIf { it.isNotEmpty() },
                homeBackgroundImageUrl = json.optString("homeBackgroundImageUrl", "").takeIf { it.isNotEmpty() },
                anniversaries = anniversaries
            )
        )
    } catch (e: Exception) {
        // Malformed JSON, or any other failure while parsing, is treated the same as having no
        // data.
        emptyList()
    }
}
