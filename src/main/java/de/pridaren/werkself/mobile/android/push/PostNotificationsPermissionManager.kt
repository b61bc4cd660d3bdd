package de.pridaren.werkself.mobile.android.push

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.FragmentActivity

/**
 * Creates the permission manager matching the running Android version.
 */
fun Context.createPostNotificationsPermissionManager(): PostNotificationsPermissionManager =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33+ needs the runtime permission request; older versions get the base manager.
            Api33PostNotificationsPermissionManager(this)
        } else {
            PostNotificationsPermissionManager(this)
        }

/**
 * Below API 33 posting notifications needs no runtime permission, only the user's switch in the
 * system settings, so a request opens the app's settings.
 */
open class PostNotificationsPermissionManager(context: Context) {

    protected val context = context.applicationContext

    /**
     * Whether notifications may be posted; on API 33+ this is false until the permission is held.
     */
    val isPostNotificationsPermissionGranted: Boolean
        get() = NotificationManagerCompat.from(context).areNotificationsEnabled()

    open fun requestPostNotificationsPermission(activity: FragmentActivity, launcher: ActivityResultLauncher<String>) {
        openSystemAppSettings(activity)
    }

    fun openSystemAppSettings(activity: FragmentActivity) {
        // Opens this app's details page, addressed by package name through a "package:" URI.
        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))
    }
}
