@file:JvmName("LanguageManagerKt")

package de.pridaren.werkself.mobile.android.language

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

/**
 * Swaps the German path segment, e.g. ".../de-de/news" becomes ".../" plus pathSegment plus
 * "/news"; URLs without it are returned unchanged.
 */
fun String.localizeUrl(language: Language): String = replace("de-de", language.pathSegment, ignoreCase = true)

/**
 * Setzt die Locale als Standard und erstellt damit einen Context
 */
fun Locale.createConfigurationContext(context: Context): Context {
    // Changes the JVM default locale for the whole process as well.
    Locale.setDefault(this)

    // Mutates the existing configuration of the given context.
    val configuration = context.resources.configuration
    configuration.setLocale(this)

    return context.createConfigurationContext(configuration)
}
