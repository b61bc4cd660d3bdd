/*
 * Keeps the widget's league standings in a preferences DataStore and fetches new ones from the API
 * through Cached. fetchRecentStandings first loads the settings and returns null if there are
 * none. Otherwise it passes the settings and the current instant to Cached, which can call the
 * fetch lambda defined here. Stored entries are one JSON string holding both the serialized
 * settings and the standings list, written and read by the companion's encode and decode pair.
 */
package de.pridaren.werkself.mobile.android.widget.table

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

import de.pridaren.werkself.mobile.android.api.model.Settings
import de.pridaren.werkself.mobile.android.api.repository.SettingsRepository
import de.pridaren.werkself.mobile.android.language.LanguageManager
import de.pridaren.werkself.mobile.android.util.Cached
import de.pridaren.werkself.mobile.android.util.Timestamped
import de.pridaren.werkself.mobile.android.widget.model.Standing
import de.pridaren.werkself.mobile.android.widget.model.StandingsData

import java.time.Duration
import java.time.Instant

import java.util.ArrayList

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import org.json.JSONArray
import org.json.JSONObject

class StandingsRepository(
    context: Context,
    languageManager: LanguageManager,
    private val settingsRepository: SettingsRepository
) {

    /**
     * The expiry is the fetch timestamp plus five minutes, so data stamped 12:00 expires at 12:05.
     * The fetch lambda throws IllegalArgumentException when the settings have no current-season
     * Bundesliga ID. It stamps its result with the time after the request returns.
     */
    private val cachedStandings = Cached<Settings, StandingsData>(
        context.standingsDataStore,
        decodeFromString = ::decodeFromString,
        encodeToString = ::encodeToString,
        getExpires = { it.timestamp + standingsValidityDuration },
        fetchFromElsewhere = { timestamped ->
            val settings = timestamped.value
            val bundesligaID = settings.currentSeasonBundesligaID ?: throw IllegalArgumentException("incomplete settings")
            val apiURL = settings.apiURL
            val language = languageManager.currentLanguage
            val standingsRequest = StandingsRequest(apiURL, language, bundesligaID)
            val standings = ArrayList(standingsRequest())
            val standingsData = StandingsData(settings, standings)
            Timestamped(Instant.now(), standingsData)
        })

    suspend fun fetchRecentStandings(): Timestamped<StandingsData>? {
        val settings = settingsRepository.fetchSettings() ?: return null
        return cachedStandings.fetch(settings, Instant.now())
    }

    companion object {

        private const val TAG = "StandingsRepository"

        private object Keys {
            const val SETTINGS = "settings"
            const val STANDINGS = "standings"
        }

        /**
         * The preferencesDataStore delegate gives one DataStore named "standings" per process,
         * shared by every repository instance.
         */
        private val Context.standingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "standings")

        private val standingsValidityDuration: Duration = Duration.ofMinutes(5)

        // serialization

        internal fun decodeFromString(string: String): StandingsData {
            // This is the inverse of encodeToString. A missing key or a wrongly typed value makes
            // org.json throw JSONException.
            val item = JSONObject(string)
            val settings = Json.decodeFromString<Settings>(item.getString(Keys.SETTINGS))
            val standings = Standing.parseList(item.getJSONArray(Keys.STANDINGS))
            return StandingsData(settings, ArrayList(standings))
        }

        internal fun encodeToString(standingsData: StandingsData): String {
            val json = JSONObject()
            // The settings are stored as a JSON string value inside the outer object, not as a
            // nested object, which is why decoding reads them with getString.
            json.put(Keys.SETTINGS, Json.encodeToString(standingsData.settings))
            val standings = standingsData.standings.map { it.jsonObject }
            json.put(Keys.STANDINGS, JSONArray(standings))
            return json.toString()
        }

    }

}
