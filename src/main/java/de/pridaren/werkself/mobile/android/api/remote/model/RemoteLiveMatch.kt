/*
 * Wraps one JSONObject describing a live match. It exposes the score, a running flag, the kickoff
 * and start and end markers for each match phase as nullable properties, each delegated to an
 * extension delegate on that object. Nothing is parsed or validated here, and times stay strings.
 */
package de.pridaren.werkself.mobile.android.api.remote.model

import de.pridaren.werkself.mobile.android.util.nullableBoolean
import de.pridaren.werkself.mobile.android.util.nullableInt
import de.pridaren.werkself.mobile.android.util.nullableString

import org.json.JSONObject

/**
 * jsonObject stays public, so callers can still reach the raw fields.
 */
class RemoteLiveMatch(val jsonObject: JSONObject) {
    val matchDayId by jsonObject.nullableString
    val homeScore by jsonObject.nullableInt
    val guestScore by jsonObject.nullableInt
    val isMatchRunning by jsonObject.nullableBoolean
    val kickoff by jsonObject.nullableString
    val firstHalfStartedAt by jsonObject.nullableString
    val firstHalfEndedAt by jsonObject.nullableString
    val secondHalfStartedAt by jsonObject.nullableString
    val secondHalfEndedAt by jsonObject.nullableString
    val overtimeStartedAt by jsonObject.nullableString
    val overtimeEndedAt by jsonObject.nullableString
    val penaltyShootoutStartedAt by jsonObject.nullableString
    val penaltyShootoutEndedAt by jsonObject.nullableString
}
