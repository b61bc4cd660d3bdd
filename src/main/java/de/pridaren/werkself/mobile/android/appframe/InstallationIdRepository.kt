/*
 * Creates a random UUID as the installation id when the "installationId" key in its own
 * preferences file reads null, and otherwise keeps the stored value.
 */
package de.pridaren.werkself.mobile.android.appframe

import android.content.Context
import de.pridaren.werkself.mobile.android.util.string
import java.util.UUID

class InstallationIdRepository(application: Bayer04Application) {
    private val sharedPreferences = application.getSharedPreferences("installation_id.prefs", Context.MODE_PRIVATE)
    var installationId by sharedPreferences.string("installationId", null)
        private set

    init {
        if (installationId == null) {
            installationId = UUID.randomUUID().toString()
        }
    }

}
