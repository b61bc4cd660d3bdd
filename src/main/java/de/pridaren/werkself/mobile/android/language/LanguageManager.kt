/*
 * Stores the chosen language code in the private language.prefs file and derives from it the
 * current Language, a pending UI action and a LiveData stream. On first construction in
 * multi-language builds, an updated install whose device language matches Language.DE gets that
 * code stored, so it skips selection. setLanguage stores the code, informs NotificationBroker and
 * recomputes the action; the propagated pair compares the current code with the last one recorded.
 */
package de.pridaren.werkself.mobile.android.language

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.util.Log

import androidx.core.content.edit
import androidx.lifecycle.LiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map

import de.pridaren.werkself.mobile.android.appframe.Stage
import de.pridaren.werkself.mobile.android.push.NotificationBroker
import de.pridaren.werkself.mobile.android.util.isFreshInstallation
import de.pridaren.werkself.mobile.android.util.string
import de.pridaren.werkself.mobile.android.util.stringLiveData

import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Replaces every de-de, in any letter case, with the language's path segment; URLs without it come
 * back unchanged.
 */
fun String.localizeUrl(language: Language): String = replace("de-de", language.pathSegment, ignoreCase = true)

/**
 * Setzt die Locale als Standard und erstellt damit einen Context
 */
fun Locale.createConfigurationContext(context: Context): Context {
    Locale.setDefault(this)

    // This is the context's live Configuration object, so setLocale alters it too and also changes
    // the JVM default locale above, unlike createLocaleContext, which copies.
    val configuration = context.resources.configuration
    configuration.setLocale(this)

    return context.createConfigurationContext(configuration)
}

/**
 * Self-Configuring Language Manager
 */
class LanguageManager(context: Context) {
    enum class Action {
        NONE, SELECT, CHOOSE
    }

    companion object {
        const val PREFERENCE_INITIALIZATION_PENDING = "initializationPending"
        const val PREFERENCE_LANGUAGE = "language"
    }

    private val context = context.applicationContext

    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("language.prefs", Context.MODE_PRIVATE)

    init {
        if (Language.multiLanguage) {
            // The flag defaults to true and is written false in the same edit, so this migration
            // runs once per installation.
            if (sharedPreferences.getBoolean(PREFERENCE_INITIALIZATION_PENDING, true)) {
                sharedPreferences.edit(commit = true) {
                    // Updates müssen das aktuelle Verhalten beibehalten
                    if (!context.isFreshInstallation
                            && getCurrentLocale(context).language == Language.DE.locale.language) {
                        putString(PREFERENCE_LANGUAGE, Language.DE.locale.language)
                    }
                    putBoolean(PREFERENCE_INITIALIZATION_PENDING, false)
                }
            }
        }
    }

    /**
     * Null until a language is chosen or migrated; that null is what makes getNextAction return
     * SELECT in multi-language builds.
     */
    private var storedLanguageString by sharedPreferences.string(PREFERENCE_LANGUAGE, null)

    /**
     * Must stay below storedLanguageString, since getNextAction reads that delegate during
     * construction.
     */
    val pendingActionFlow = MutableStateFlow(getNextAction())

    /**
     * Maps the stored code, null included, through toLanguage; distinctUntilChanged drops
     * consecutive equal Language values.
     */
    val currentLanguageLiveData: LiveData<Language> = sharedPreferences
        .stringLiveData(PREFERENCE_LANGUAGE)
        .map { languageString -> languageString.toLanguage() }
        .distinctUntilChanged()

    /**
     * Wird immer nur gesetzt, wenn der aktuelle Wert erfolgreich gesendet wurde
     */
    private var propagatedLanguageString by sharedPreferences.string(
        "propagatedLanguage"
    )

    fun setLanguage(language: Language): Boolean {
        // Prüfen, ob sich die Sprache geändert hat
        val changed = currentLanguage != language
        // Stores only the locale's language code; the returned flag was computed before this
        // write, against the previous value.
        storedLanguageString = language.locale.language
        NotificationBroker.setLanguage(language)
        // Runs after the store, so getNextAction sees a non-null code and yields NONE.
        resetPendingAction()
        return changed
    }

    fun resetPendingAction() {
        pendingActionFlow.value = getNextAction()
    }

    val currentLanguage: Language
        get() = storedLanguageString.toLanguage()

    private fun getNextAction(): Action {
        val multiLanguage = Language.multiLanguage
        val storedLanguageStringIsNull = storedLanguageString == null
        // A multi-language build with nothing stored gives SELECT; a stored code or a
        // single-language build gives NONE, and CHOOSE is never produced here.
        val action = if (multiLanguage && storedLanguageStringIsNull)
            Action.SELECT
        else
            Action.NONE

        if (Stage.CURRENT.isPreProduction) {
            Log.i("LanguageManager", "nextAction is $action because multilanguage = $multiLanguage and storedLanguageStringIsNull = $storedLanguageStringIsNull")
        }

        return action
    }

    /**
     * Liefert false, wenn es noch nie eine Propagation gab oder wenn sich die Sprache in der Zwischenzeit geändert hat
     */
    fun getLatestLanguagePropagated(): Boolean = propagatedLanguageString == currentLanguage.locale.language

    /**
     * Markiert die aktuelle Sprache als letzte im Backend propagierte Sprache
     */
    fun setLanguagePropagated() {
        propagatedLanguageString = currentLanguage.locale.language
    }

    /**
     * Einen String in eine Sprache umwandeln mit Fallback auf aktuelle oder erste Sprache
     */
    private fun String?.toLanguage(): Language {
        // A null code, or one Language.find does not know, falls through; if the device language
        // is unknown as well, the first of availableLanguages is returned.
        if (this != null) {
            val language = Language.find(this)
            if (language != null) {
                return language
            }
        }

        val currentLocale = getCurrentLocale(context)
        return Language.find(currentLocale.language) ?: Language.availableLanguages.first()
    }

    fun createLocaleContext(context: Context): Context {
        // A copy of the passed context's configuration, so the context itself keeps its own.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(currentLanguage.locale)
        return context.createConfigurationContext(configuration)
    }

    private fun getCurrentLocale(context: Context): Locale =
        context.resources.configuration.let { configuration ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                configuration.locales[0]
            else
                configuration.locale
        }
}
