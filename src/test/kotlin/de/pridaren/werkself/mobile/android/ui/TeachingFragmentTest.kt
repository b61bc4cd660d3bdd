/*
 * Pages through TeachingFragment in a plain activity with its next button and checks that only the
 * tap on the last page clears the teaching-pending preference. Three taps reach page index 3 with
 * the flag still set, and the fourth tap clears it.
 */
package de.pridaren.werkself.mobile.android.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TeachingFragmentTest {
    private val preferences get() = (RuntimeEnvironment.getApplication() as Bayer04Application).preferences

    @Test
    fun theLastPageClearsThePendingFlag() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow attaches the fragment at once, so its pager and button can be looked up on the
        // next lines.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, TeachingFragment()).commitNow()
        val pager = activity.findViewById<ViewPager2>(R.id.pager)
        val next = activity.findViewById<android.view.View>(R.id.nextButton)
        assertTrue(preferences.teachingPending)

        repeat(3) {
            next.performClick()
            // Each tap gets a second of looper time, so the page change finishes before the next
            // tap.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        }
        assertEquals(3, pager.currentItem)
        assertTrue(preferences.teachingPending)

        next.performClick()
        assertFalse(preferences.teachingPending)
    }
}
