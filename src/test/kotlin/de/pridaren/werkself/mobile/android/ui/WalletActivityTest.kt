/*
 * Checks WalletActivity's two outcomes. Tickets in the store are shown in a pager with their QR
 * codes, and a crypto error dialog appears when the encrypted ticket store cannot be opened.
 * Tickets are stored through the application's ticket repository before the activity is built.
 * idleUntil then runs the main looper in 20 ms steps for up to 10 seconds while background work
 * finishes. The expected QR image is drawn with WalletActivity.toBitmap from the same encoding and
 * compared pixel by pixel.
 */
package de.pridaren.werkself.mobile.android.ui

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.appframe.AndroidKeyStore
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.util.dp
import io.nayuki.qrcodegen.QrCode
import io.nayuki.qrcodegen.QrSegment
import java.util.concurrent.TimeUnit
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WalletActivityTest {
    private val app get() = RuntimeEnvironment.getApplication() as Bayer04Application

    @Before
    fun setUp() {
        // A device has one Application per process; Robolectric makes one per test, while
        // AndroidViewModelFactory keeps the first in a static, which WalletViewModel would get.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
    }

    /**
     * One ticket JSON in which only the id and the code vary. The other fields are fixed, with
     * every disabled flag false.
     */
    private fun ticket(id: String, code: String) = JSONObject()
        .put("id", id).put("block", "B").put("row", "7").put("seat", "12").put("code", code)
        .put("homeTeamName", "Werkself").put("guestTeamName", "Gäste")
        .put("dateUnconfirmed", false).put("disabledDownload", false)
        .put("disabledResend", false).put("disabledScreenshot", false)

    /** Runs the main looper (and so the background work it waits for) until [done] holds. */
    private fun idleUntil(done: () -> Boolean) {
        // Returns when done() holds or after 10 seconds without failing, so the assertions that
        // follow report what did not happen.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    @Test
    fun showsTheStoredTicketsWithTheirQrCodes() {
        runBlocking {
            // storeTickets is a suspend function, and runBlocking makes sure the tickets are
            // stored before the activity reads them.
            app.ticketRepository.storeTickets(JSONObject().put("tickets", JSONArray().put(ticket("1", "CODE-ONE")).put(ticket("2", "CODE-TWO"))))
        }

        val activity = Robolectric.buildActivity(WalletActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager2>(R.id.pager)
        val qrcode = { activity.findViewById<ImageView>(R.id.qrcode) }
        idleUntil { (qrcode()?.drawable as? BitmapDrawable) != null }

        // Child 0 of the switcher is the ticket view; the error test expects child 1.
        assertEquals(0, activity.findViewById<ViewSwitcher>(R.id.viewswitcher).displayedChild)
        assertEquals(2, pager.adapter?.itemCount)
        assertEquals("CODE-ONE", activity.findViewById<TextView>(R.id.ticketCode).text.toString())
        // The library's arguments are the error-correction level HIGH, versions 1 to 40, mask -1
        // for automatic choice and no error-correction boost. sameAs compares size and pixels, so
        // any change to these arguments fails the test.
        val expected = WalletActivity.toBitmap(
            QrCode.encodeSegments(QrSegment.makeSegments("CODE-ONE"), QrCode.Ecc.HIGH, 1, 40, -1, false),
            5.dp, 2, activity.getColor(R.color.white), activity.getColor(R.color.black),
        )
        assertTrue((qrcode()!!.drawable as BitmapDrawable).bitmap.sameAs(expected))
    }

    @Test
    fun unusableEncryptionShowsTheCryptoErrorDialog() {
        // a master key the cipher rejects: the encrypted ticket store cannot be opened
        AndroidKeyStore.keys["_androidx_security_master_key_"] = SecretKeySpec(ByteArray(5), "AES")
        try {
            val activity = Robolectric.buildActivity(WalletActivity::class.java).setup().get()
            idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }

            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)
            assertEquals(activity.getString(R.string.wallet_crypto_error_title), title.text.toString())
            assertEquals(1, activity.findViewById<ViewSwitcher>(R.id.viewswitcher).displayedChild)
        } finally {
            // The entry is removed in finally because AndroidKeyStore.keys is reached statically
            // and would still hold it for later tests.
            AndroidKeyStore.keys.remove("_androidx_security_master_key_")
        }
    }
}
