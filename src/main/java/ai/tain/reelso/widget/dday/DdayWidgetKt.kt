@file:JvmName("DdayWidgetKt")

package ai.tain.reelso.widget.dday

import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

// DataStore 키
internal val UPDATE_TIMESTAMP_KEY = longPreferencesKey("update_timestamp")
/**
 * These names are the stored identifiers, so renaming one loses values already saved under the old
 * name.
 */
internal val CONFIG_JSON_KEY = stringPreferencesKey("config_json")
internal val IMAGE_CACHE_PATH_KEY = stringPreferencesKey("image_cache_path")
