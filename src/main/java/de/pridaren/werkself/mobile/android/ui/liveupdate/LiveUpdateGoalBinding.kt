/*
 * Wraps a RemoteViews inflated from the live_update_goal layout and sets its three image views:
 * timestamp and player take ready-made bitmaps, while logo takes a drawable resource id.
 */
package de.pridaren.werkself.mobile.android.ui.liveupdate

import android.content.Context
import android.graphics.Bitmap
import android.widget.RemoteViews
import androidx.annotation.DrawableRes
import de.pridaren.werkself.mobile.android.R

class LiveUpdateGoalBinding(
    context: Context,
    val remoteViews: RemoteViews,
) {
    /**
     * Builds the RemoteViews from the app's own package name, so the layout must ship in that
     * package.
     */
    constructor(context: Context) : this(
        context,
        RemoteViews(context.packageName, R.layout.live_update_goal)
    )

    fun setTimestampBitmap(bitmap: Bitmap) {
        remoteViews.setImageViewBitmap(R.id.timestamp, bitmap)
    }

    fun setLogoResource(@DrawableRes srcId: Int) {
        remoteViews.setImageViewResource(R.id.logo, srcId)
    }

    fun setPlayerBitmap(bitmap: Bitmap) {
        remoteViews.setImageViewBitmap(R.id.player, bitmap)
    }
}
