/*
 * Gives UI code the application object's consentRepository through a view model, read once when
 * the view model is built.
 */
package de.pridaren.werkself.mobile.android.consent

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import de.pridaren.werkself.mobile.android.appframe.Bayer04Application

class ConsentViewModel(application: Application) : AndroidViewModel(application) {
    val consentRepository = getApplication<Bayer04Application>().consentRepository
}
