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
     * Overwrites scores, penalty and half-time scores and kickoff with the update's values, even
     * when those are null, so a null in the update clears the stored value. Team IDs,
     * abbreviations, logos, title, match day and dateUnconfirmed stay unchanged.
     */
    fun merge(updateContent: UpdateContent): ScheduledMatch {
        // copy returns a new instance and leaves this one unmodified.
        return this.copy(
            homeScore = updateContent.homeScore,
            guestScore = updateContent.guestScore,
            homeScorePenalty = updateContent.homeScorePenalty,
            guestScorePenalty = updateContent.guestScorePenalty,
            homeScore45 = updateContent.homeScore45,
            guestScore45 = updateContent.guestScore45,
            kickoff = updateContent.kickoff
        )
    }
}
