/*
 * Requests the goals recorded for one match day, with matchDayId in the query string, and decodes
 * the JSON body into RemoteGoal values through RemoteGoal.parseList.
 */
package de.pridaren.werkself.mobile.android.api.remote

import de.pridaren.werkself.mobile.android.api.remote.model.RemoteGoal
import de.pridaren.werkself.mobile.android.language.Language

class GoalsRequest(baseUrl: String, language: Language, matchDayId: String): Bayer04ApiRequest<List<RemoteGoal>>(baseUrl, language) {
    override val path: String = "/matchStatistics/goals?matchDayId=$matchDayId"

    override suspend fun parse(rawResult: String): List<RemoteGoal> {
        return RemoteGoal.parseList(rawResult)
    }
}
