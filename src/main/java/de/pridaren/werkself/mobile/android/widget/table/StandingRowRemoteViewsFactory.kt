/*
 * Builds the RemoteViews for one standings row inside a suspending function. The row layout comes
 * from the Layout and the standing. A placeholder logo made from the team abbreviation is set
 * first. It is then replaced by the fetched logo URI when a raster logo exists and fetching
 * succeeds. After that the position, names, game counts, goal difference and points are written as
 * text.
 */
package de.pridaren.werkself.mobile.android.widget.table

import android.content.Context
import android.util.Log
import android.widget.RemoteViews
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.api.repository.MediaRepository
import de.pridaren.werkself.mobile.android.widget.ImageHelper
import de.pridaren.werkself.mobile.android.widget.model.Standing
import de.pridaren.werkself.mobile.android.widget.setText
import kotlin.math.sign

class StandingRowRemoteViewsFactory(private val context: Context) {

    private val imageHelper = ImageHelper(context)

    suspend fun createStandingsView(
        layout: Layout,
        standing: Standing,
        logoFetcher: MediaRepository.LogoFetcher
    ): RemoteViews {
        val views = RemoteViews(context.packageName, layout.getRowLayout(standing))

        // The placeholder goes in first, so the row still shows an image when logoRaster is null
        // or fetching throws. A later setImageViewUri overrides it.
        views.setImageViewBitmap(R.id.logo, imageHelper.createPlaceholderLogo(standing.team.abbreviation))
        val logo = standing.team.logoRaster

        if (logo != null) {
            try {
                views.setImageViewUri(R.id.logo, logoFetcher.fetchLogo(logo))
            } catch (e: Exception) {
                Log.i(TAG, "Parsing team logo failed: $logo", e)
            }
        }

        views.setText(R.id.position, standing.position.toString())

        views.setText(R.id.abbreviation, standing.team.abbreviation)
        views.setText(R.id.shortName, standing.team.shortName)

        views.setText(R.id.gamesPlayed, standing.gamesPlayed.toString())
        views.setText(R.id.gamesWon, standing.gamesWon.toString())
        views.setText(R.id.gamesTied, standing.gamesTied.toString())
        views.setText(R.id.gamesLost, standing.gamesLost.toString())

        // A plus is added only for positive values, because sign is 1 only then. For example, 5
        // becomes "+5", 0 stays "0", and -3 stays "-3" through toString.
        views.setText(R.id.goalDifference, (if (standing.goalDifference.sign == 1) "+" else "") + standing.goalDifference.toString())

        views.setText(R.id.points, standing.points.toString())

        return views
    }

    companion object {
        private const val TAG = "StandingRowRemoteViewsFactory"
    }
}
