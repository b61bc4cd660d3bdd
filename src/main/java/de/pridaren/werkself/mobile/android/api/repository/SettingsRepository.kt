/*
 * Loads app settings from the remote API and caches them for two hours in a preferences DataStore
 * through Cached, which stores them as JSON strings. When the first response names a different
 * apiUrl, the settings are requested again from that URL, and the stored Settings records that URL
 * as apiURL.
 */
package de.pridaren.werkself.mobile.android.api.repository

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import de.pridaren.werkself.mobile.android.api.model.Settings
import de.pridaren.werkself.mobile.android.api.remote.SettingsRequest
import de.pridaren.werkself.mobile.android.api.remote.model.RemoteSettings
import de.pridaren.werkself.mobile.android.appframe.Stage
import de.pridaren.werkself.mobile.android.language.LanguageManager
import de.pridaren.werkself.mobile.android.util.Cached
import de.pridaren.werkself.mobile.android.util.Timestamped
import java.time.Duration
import java.time.Instant
import java.net.URI
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class SettingsRepository(
    context: Context,
    private val apiBaseUrl: String,
    private val languageManager: LanguageManager
) {

    /**
     * The Unit key means only one settings entry exists. Expiry is the creation timestamp plus two
     * hours: settings fetched at 10:00 expire at 12:00.
     */
    private val cachedSettings = Cached<Unit, Settings>(
        dataStore = context.settingsDataStore,
        decodeFromString = Companion::decodeFromString,
        encodeToString = Companion::encodeToString,
        getExpires = { it.timestamp + settingsValidityDuration },
        fetchFromElsewhere = {
            val settings = SettingsRequest(baseUrl = apiBaseUrl, language = languageManager.currentLanguage)()
            val apiUrl = settings.apiUrl

            when {
                apiUrl == null || apiUrl == apiBaseUrl -> createTimestampedSettings(apiBaseUrl, settings)
                else -> {
                    if (Stage.CURRENT.isPreProduction) Log.d(TAG, "redirect API to $apiUrl")

                    createTimestampedSettings(
                        apiUrl,
                        SettingsRequest(baseUrl = apiUrl, language = languageManager.currentLanguage)()
                    )
                }
            }
        }
    )

    suspend fun fetchSettings(): Timestamped<Settings>? {
        // Every call uses the same constant key, so all callers share one cached entry, and the
        // result may be null.
        return cachedSettings.fetch(timestampedUnit, Instant.now())
    }

    companion object {

        private const val TAG = "SettingsRepository"

        /**
         * The preferencesDataStore delegate gives one DataStore per process for the file
         * "settings". DataStore requires this, because a second active instance for the same file
         * fails.
         */
        private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

        private val settingsValidityDuration = Duration.ofHours(2)

        private val timestampedUnit = Timestamped(Instant.MIN, Unit)

        /**
         * The timestamp is Instant.now() at creation, and getExpires adds the validity duration to
         * it.
         */
        private fun createTimestampedSettings(apiURL: String, remoteSettings: RemoteSettings): Timestamped<Settings> {
            return Timestamped(
                timestamp = Instant.now(),
                value = Settings(
                    apiURL = apiURL,
                    referencedTeamID = remoteSettings.referencedTeamId,
                    currentSeasonID = remoteSettings.currentSeasonId,
                    currentSeasonBundesligaID = remoteSettings.currentSeasonBundesligaId,
                    primaryImageURI = remoteSettings.primaryImageUri
                        ?.let {
                            // A malformed image URI becomes null instead of failing the whole
                            // fetch. For example, "a b" makes URI() throw URISyntaxException,
                            // which yields null.
                            try {
                                URI(it)
                            } catch (t: Throwable) {
                                null
                            }
                        },
                    secondaryImageURI = remoteSettings.secondaryImageUri
                        ?.let {
                            try {
                                URI(it)
                            } catch (t: Throwable) {
                                null
                            }
                        }
                )
            )
        }

        /**
         * This uses the default Json configuration, so a stored string must match Settings'
         * fields, since unknown keys make decoding throw.
         */
        private fun decodeFromString(string: String): Settings = Json.decodeFromString(string)

        private fun encodeToString(settings: Settings): String = Json.encodeToString(settings)
    }
}
