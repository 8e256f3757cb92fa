package ai.tain.reelso.widget.recentchats

import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

// Preference keys for storing chat data
private val RECENT_CHATS_UPDATE_TIMESTAMP_KEY = longPreferencesKey("recent_chats_update_timestamp")
/**
 * The key strings are what gets stored; renaming one loses previously saved values.
 */
private val RECENT_CHATS_DATA_KEY = stringPreferencesKey("recent_chats_data")
private val RECENT_CHATS_IMAGE_CACHE_KEY = stringPreferencesKey("recent_chats_image_cache")
