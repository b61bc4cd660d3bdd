/*
 * Checks that tapping a language button in ChooseLanguageActivity stores that language and that
 * the activity's result is true only when the language actually changed.
 */
package de.pridaren.werkself.mobile.android.ui

import android.widget.Button
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.language.Language
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChooseLanguageActivityTest {
    private val languageManager get() = (RuntimeEnvironment.getApplication() as Bayer04Application).languageManager

    /** Taps the language button [buttonId] in a fresh ChooseLanguageActivity and reads its result. */
    private fun choose(buttonId: Int): Boolean {
        val activity = Robolectric.buildActivity(ChooseLanguageActivity::class.java).setup().get()
        activity.findViewById<Button>(buttonId).performClick()
        assertTrue(activity.isFinishing)
        // The result is read from the result code alone; no intent is passed.
        return ChooseLanguageActivity.ResultContract().parseResult(shadowOf(activity).resultCode, null)
    }

    @Test
    fun choosingALanguageStoresItAndReportsOnlyAChange() {
        // Picks whichever of Spanish or German is not current, so the first tap is a change from
        // any starting language: current ES gives DE and the german button.
        val (other, button) = if (languageManager.currentLanguage == Language.ES) Language.DE to R.id.german else Language.ES to R.id.spanish

        assertTrue(choose(button))
        assertEquals(other, languageManager.currentLanguage)

        // The same button now picks the current language, so the result is false and the language
        // stays.
        assertFalse(choose(button))
        assertEquals(other, languageManager.currentLanguage)
    }
}
