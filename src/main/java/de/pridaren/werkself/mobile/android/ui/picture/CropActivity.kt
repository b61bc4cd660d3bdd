package de.pridaren.werkself.mobile.android.ui.picture

import android.content.Context
import com.yalantis.ucrop.UCropActivity
import de.pridaren.werkself.mobile.android.language.applyUserLocale

/**
 * Activity from the uCrop library whose base context is wrapped with the user's chosen locale, so
 * its library-provided screens show translated texts.
 */
class CropActivity : UCropActivity() {

    override fun attachBaseContext(newBase: Context?) {
        // This activity has its view set up by the uCrop library. Since the layout of this
        // activity is not available in the app module resources, we have to adjust the configuration
        // for translation support here.
        super.attachBaseContext(newBase?.applyUserLocale())
    }
}
