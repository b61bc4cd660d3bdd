/*
 * Builds a context that copies the current resources configuration and, when the application
 * context is the app's own Application subclass, overrides its locale with the stored language.
 */
package de.pridaren.werkself.mobile.android.language

import android.content.Context
import android.content.res.Configuration

import de.pridaren.werkself.mobile.android.appframe.Bayer04Application

fun Context.applyUserLocale(): Context =
    Configuration().apply {
        updateFrom(resources.configuration)

        // Das liest aktuell aus sharedPreferences
        (applicationContext as? Bayer04Application)?.let { application -> setLocale(application.languageManager.currentLanguage.locale) }
    }.let { configuration -> createConfigurationContext(configuration) }
