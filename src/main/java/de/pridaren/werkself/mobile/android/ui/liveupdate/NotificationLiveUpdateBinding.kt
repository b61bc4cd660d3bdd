/*
 * Wraps the RemoteViews for the notification_live_update layout, with one setter per view id.
 * Logos are set by Uri; names, scores and state are set as bitmaps. Three containers (home,
 * overflow and visitor columns) hold nested RemoteViews. Each call only records an action on the
 * wrapped object, which takes effect once that RemoteViews is applied where it is displayed.
 */
package de.pridaren.werkself.mobile.android.ui.liveupdate

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.RemoteViews
import de.pridaren.werkself.mobile.android.R

data class NotificationLiveUpdateBinding(
    private val context: Context,
    val remoteViews: RemoteViews
) {
    constructor(context: Context) : this(
        context,
        RemoteViews(context.packageName, R.layout.notification_live_update)
    )

    /**
     * The Uri is stored in the recorded action and read only when the views are applied, not here.
     */
    fun setHomeTeamLogoUri(uri: Uri)  {
        remoteViews.setImageViewUri(R.id.home_team_logo, uri)
    }

    fun setHomeTeamNameBitmap(bitmap: Bitmap) {
        remoteViews.setImageViewBitmap(R.id.home_team_name, bitmap)
    }

    fun setScoreBitmap(bitmap: Bitmap) {
        remoteViews.setImageViewBitmap(R.id.score, bitmap)
    }

    fun setScore45Bitmap(bitmap: Bitmap) {
        remoteViews.setImageViewBitmap(R.id.score45, bitmap)
    }

    fun setStateBitmap(bitmap: Bitmap) {
        remoteViews.setImageViewBitmap(R.id.state, bitmap)
    }

    fun setVisitorTeamNameBitmap(bitmap: Bitmap) {
        remoteViews.setImageViewBitmap(R.id.visitor_team_name, bitmap)
    }

    fun setVisitorTeamLogoUri(uri: Uri)  {
        remoteViews.setImageViewUri(R.id.visitor_team_logo, uri)
    }

    /**
     * Call this before re-adding views, because addView appends and a repeated update would
     * otherwise stack duplicates after the existing children.
     */
    fun removeAllHomeColumnViews() {
        remoteViews.removeAllViews(R.id.home_column)
    }

    /**
     * Children appear in the order of these calls, so callers set the display order.
     */
    fun addHomeColumnView(nestedView: RemoteViews) {
        remoteViews.addView(R.id.home_column, nestedView)
    }

    /**
     * Uses the same clear-then-add pattern as the home column, and the visitor column below
     * follows it too.
     */
    fun removeAllOverflowColumnViews() {
        remoteViews.removeAllViews(R.id.overflow_column)
    }

    fun addOverflowColumnView(nestedView: RemoteViews) {
        remoteViews.addView(R.id.overflow_column, nestedView)
    }

    fun removeAllVisitorColumnViews() {
        remoteViews.removeAllViews(R.id.visitor_column)
    }

    fun addVisitorColumnView(nestedView: RemoteViews) {
        remoteViews.addView(R.id.visitor_column, nestedView)
    }
}
