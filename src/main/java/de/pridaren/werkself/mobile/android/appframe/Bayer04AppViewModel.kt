/*
 * Base ViewModel that gives subclasses the application as Bayer04Application; under any other
 * Application the cast throws ClassCastException.
 */
package de.pridaren.werkself.mobile.android.appframe

import android.app.Application
import androidx.lifecycle.AndroidViewModel

open class Bayer04AppViewModel(application: Application) : AndroidViewModel(application) {
    val bayer04Application: Bayer04Application
        get() = getApplication<Application>() as Bayer04Application
}
