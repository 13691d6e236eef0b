/*
 * Keeps connection and DNS settings in a Preferences DataStore and exposes each one as a Flow with
 * a fallback default. The flows re-emit whenever the store changes. saveSettings is the only
 * writer and replaces all seven values in one edit.
 */
package pelvorix.shadowferret.community.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsRepository(
    private val dataStore: DataStore<Preferences>,
) {

    /**
     * Every key except DNS_PROTECTION is a string key, so the port is stored and read as text.
     */
    companion object {
        val HOST = stringPreferencesKey("host")
        val PORT = stringPreferencesKey("port")
        val USERNAME = stringPreferencesKey("username")
        val PASSWORD = stringPreferencesKey("password")
        val DNS = stringPreferencesKey("dns")
        val DNS_SECONDARY = stringPreferencesKey("dns_secondary")
        val DNS_PROTECTION = booleanPreferencesKey("dns_protection")
    }

    val hostFlow: Flow<String> = dataStore.data.map { it[HOST] ?: "" }
    /**
     * Defaults apply only on read and are never written back, so a fresh store reads "22" here
     * until saveSettings runs.
     */
    val portFlow: Flow<String> = dataStore.data.map { it[PORT] ?: "22" }
    val usernameFlow: Flow<String> = dataStore.data.map { it[USERNAME] ?: "" }
    val passwordFlow: Flow<String> = dataStore.data.map { it[PASSWORD] ?: "" }
    val dnsFlow: Flow<String> = dataStore.data.map { it[DNS] ?: "1.1.1.1" }
    val dnsSecondaryFlow: Flow<String> = dataStore.data.map { it[DNS_SECONDARY] ?: "8.8.8.8" }
    val dnsProtectionFlow: Flow<Boolean> = dataStore.data.map { it[DNS_PROTECTION] ?: true }

    suspend fun saveSettings(host: String, port: String, user: String, pass: String, dns: String, dns2: String, dnsProtect: Boolean) {
        // All seven writes share one edit transaction, so collectors see either all old values or
        // all new ones, never a mix.
        dataStore.edit { settings ->
            settings[HOST] = host
            settings[PORT] = port
            settings[USERNAME] = user
            settings[PASSWORD] = pass
            settings[DNS] = dns
            settings[DNS_SECONDARY] = dns2
            settings[DNS_PROTECTION] = dnsProtect
        }
    }
}
