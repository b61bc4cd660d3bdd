package de.pridaren.werkself.mobile.android.api.model

import de.pridaren.werkself.mobile.android.api.remote.model.RemoteLogo
import kotlinx.datetime.Instant

data class ScheduledMatch(
    val matchDayID: String?,
    val title: String?,
    val homeTeamID: String?,
    val guestTeamID: String?,
    val homeTeamAbbreviation: String?,
    val guestTeamAbbreviation: String?,
    val homeScore: Int?,
    val guestScore: Int?,
    val homeScorePenalty: Int?,
    val guestScorePenalty: Int?,
    val homeScore45: Int?,
    val guestScore45: Int?,
    val homeTeamLogo: RemoteLogo?,
    val guestTeamLogo: RemoteLogo?,
    val homeTeamLogoRaster: RemoteLogo?,
    val guestTeamLogoRaster: RemoteLogo?,
    val kickoff: Instant?,
    val dateUnconfirmed: Boolean
) {

    /**
     * Overwrites scores, penalty and half-time scores and kickoff with the values the update
     * carries; a null in the update keeps the stored value. Team IDs, abbreviations, logos, title,
     * match day and dateUnconfirmed stay unchanged.
     */
    fun merge(updateContent: UpdateContent): ScheduledMatch {
        // copy returns a new instance and leaves this one unmodified.
        return this.copy(
            homeScore = updateContent.homeScore ?: homeScore,
            guestScore = updateContent.guestScore ?: guestScore,
            homeScorePenalty = updateContent.homeScorePenalty ?: homeScorePenalty,
            guestScorePenalty = updateContent.guestScorePenalty ?: guestScorePenalty,
            homeScore45 = updateContent.homeScore45 ?: homeScore45,
            guestScore45 = updateContent.guestScore45 ?: guestScore45,
            kickoff = updateContent.kickoff ?: kickoff
        )
    }
}
