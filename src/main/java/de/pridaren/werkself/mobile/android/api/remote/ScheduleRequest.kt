/*
 * Fetches the match schedule of one team in one season, with both ids as path segments, and parses
 * the body as a JSONArray handed to RemoteScheduledMatch.parseList.
 */
package de.pridaren.werkself.mobile.android.api.remote

import de.pridaren.werkself.mobile.android.api.remote.model.RemoteScheduledMatch
import de.pridaren.werkself.mobile.android.language.Language
import org.json.JSONArray

class ScheduleRequest(
        baseUrl: String,
        language: Language,
        referencedTeamId: String,
        currentSeasonId: String
) : Bayer04ApiRequest<List<RemoteScheduledMatch>>(baseUrl, language) {
    /**
     * With ids "t1" and "s2" the path becomes /gameschedule/t1/s2.
     */
    override val path = "/gameschedule/$referencedTeamId/$currentSeasonId"

    override suspend fun parse(rawResult: String): List<RemoteScheduledMatch> {
        return RemoteScheduledMatch.parseList(JSONArray(rawResult))
    }
}
