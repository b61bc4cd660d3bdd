package de.pridaren.werkself.mobile.android.widget.schedule

import de.pridaren.werkself.mobile.android.api.remote.model.RemoteScheduledMatch
import de.pridaren.werkself.mobile.android.util.DateHelper

object ScheduleHelper {
    /**
     * Passes null to parseISODate when the match is null or its date is unconfirmed.
     */
    fun getKickoff(scheduledMatch: RemoteScheduledMatch?) = DateHelper.parseISODate(
        scheduledMatch?.takeIf { !it.dateUnconfirmed }?.kickoff
    )
}
