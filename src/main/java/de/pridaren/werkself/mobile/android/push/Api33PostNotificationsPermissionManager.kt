/*
 * On API 33 and later, asks for the POST_NOTIFICATIONS runtime permission through the caller's
 * launcher; if the permission is already held, it opens the app's system settings page instead,
 * using the inherited openSystemAppSettings.
 */
package de.pridaren.werkself.mobile.android.push

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.annotation.RequiresApi
import androidx.fragment.app.FragmentActivity

@RequiresApi(Build.VERSION_CODES.TIRAMISU)
class Api33PostNotificationsPermissionManager(context: Context) : PostNotificationsPermissionManager(context) {
    @SuppressLint("InlinedApi")
    override fun requestPostNotificationsPermission(activity: FragmentActivity, launcher: ActivityResultLauncher<String>) {
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            // Already granted - nothing to request. -> Open Android App settings so that user can enable notifications manually.
            openSystemAppSettings(activity)
        } else {
            // The caller registered this launcher, so it receives the grant result; this class
            // does not handle it.
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
