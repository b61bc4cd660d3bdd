package de.pridaren.werkself.mobile.android.language

import java.util.Locale

/**
 * The languages the app offers.
 *
 * @param locale The locale the app and its requests use for the language.
 * @param pathSegment The web app's path segment for the language, replacing "de-de" in its URLs.
 */
enum class Language(val locale: Locale, val pathSegment: String) {
    DE(Locale("de", "DE"), "de-de"),
    EN(Locale("en", "GB"), "en-gb"),
    ES(Locale("es", "ES"), "es-es"),
    ;

    companion object {
        /**
         * entries keeps declaration order, so DE comes first.
         */
        val availableLanguages: List<Language> = entries

        /** Whether the user chooses among several languages. */
        val multiLanguage: Boolean get() = availableLanguages.size > 1

        /** The available language with the language code [language], such as "de". */
        fun find(language: String): Language? =
            availableLanguages.firstOrNull { it.locale.language.equals(language, ignoreCase = true) }
    }
}
