package pelvorix.shadowferret.community.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The app's one settings store, shared by the settings screen and the VPN service.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
