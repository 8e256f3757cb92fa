package ai.tain.reelso.widget.calendar

import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * The key name strings are what is stored. Renaming one orphans existing data.
 */
internal val CALENDAR_UPDATE_TIMESTAMP_KEY = longPreferencesKey("calendar_update_timestamp")

// Calendar widget specific keys
internal val CALENDAR_DATA_KEY = stringPreferencesKey("calendar_data")

internal val CALENDAR_IMAGE_CACHE_KEY = stringPreferencesKey("calendar_image_cache")
