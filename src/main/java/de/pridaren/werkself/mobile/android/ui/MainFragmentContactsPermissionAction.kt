/*
 * Starts contact picking, asking for READ_CONTACTS first when it is not yet granted.
 */
package de.pridaren.werkself.mobile.android.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class MainFragmentContactsPermissionAction(private val fragment: MainFragment) {
    suspend operator fun invoke() {
        if (ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            fragment.launchPickContact()
        } else {
            // Picking does not start on this path; what follows the user's answer is left to the
            // launcher's result callback.
            fragment.requestReadContactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
        }
    }
}
