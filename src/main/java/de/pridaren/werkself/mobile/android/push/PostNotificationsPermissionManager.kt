package de.pridaren.werkself.mobile.android.push

import android.content.Context
import android.os.Build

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
