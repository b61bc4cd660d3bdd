/*
 * Checks Language.find, which matches a bare language code in any case and nothing more. Also
 * checks localizeUrl, which swaps a German locale path segment for the target language's.
 */
package de.pridaren.werkself.mobile.android.language

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LanguageTest {

    @Test
    fun findMatchesTheLanguageCodeOnly() {
        assertEquals(Language.EN, Language.find("EN"))
        assertEquals(Language.ES, Language.find("es"))
        assertNull(Language.find("fr"))
        // A code with a region attached does not match.
        assertNull(Language.find("de-DE"))
        assertTrue(Language.multiLanguage)
    }

    @Test
    fun localizeUrlSwapsTheGermanPathSegment() {
        // The segment is found regardless of case and written in lower case.
        assertEquals("https://web.example/es-es/news", "https://web.example/DE-DE/news".localizeUrl(Language.ES))
        assertEquals("https://web.example/en-gb/news", "https://web.example/de-de/news".localizeUrl(Language.EN))
        // A URL without such a segment is returned unchanged.
        assertEquals("https://web.example/news", "https://web.example/news".localizeUrl(Language.EN))
    }
}
