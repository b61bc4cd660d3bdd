/*
 * Applies the stored language to contexts, either by building a new configuration context or by
 * overwriting the resources configuration of a context and its application context in place; both
 * paths also set the JVM default locale.
 */
package de.pridaren.werkself.mobile.android.language

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

class RuntimeLocaleChanger(val languageManager: LanguageManager) {
    /**
     * Starts from a copy of this context's Configuration, so only the locale differs from it.
     */
    fun Context.createConfigurationContext(locale: Locale): Context {
        Locale.setDefault(locale)

        val config = Configuration(resources.configuration)
        config.setLocale(locale)

        return this.createConfigurationContext(config)
    }

    fun overrideLocale(context: Context) {
        val currentLocale = languageManager.currentLanguage.locale
        Locale.setDefault(currentLocale)

        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(currentLocale)

        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)

        // Skips the second update when the context already is the application context; otherwise
        // both resources objects get the copied configuration.
        if (context != context.applicationContext) {
            context.applicationContext.resources.apply {
                updateConfiguration(configuration, displayMetrics)
            }
        }
    }
}
