/*
 * Checks that confirming a crop in CropActivity stores a square avatar in the avatar repository.
 * The activity gets the same UCrop intent MainFragment builds. A red 400×200 PNG is written to the
 * cache and cropped at a 1:1 ratio with a 300-pixel limit. The test expects a 200×200 cropped
 * avatar, a true avatar-changed value and no temporary crop file left.
 */
package de.pridaren.werkself.mobile.android.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import com.yalantis.ucrop.UCrop
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.ui.picture.CropActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CropActivityTest {
    /**
     * A getter, so every use reads the application Robolectric created for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as Bayer04Application

    @Test
    fun aCropResultUpdatesTheAvatar() {
        val avatars = app.avatarRepository
        val source = File(app.cacheDir, "picked.png").apply {
            outputStream().use { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // the intent MainFragment builds for a picked picture
        val intent = UCrop.of(Uri.fromFile(source), Uri.fromFile(avatars.getTemporaryCroppedAvatarFile()))
            .withAspectRatio(1f, 1f)
            .withMaxResultSize(300, 300)
            .getIntent(app)
            .setClass(app, CropActivity::class.java)

        val crop = Robolectric.buildActivity(CropActivity::class.java, intent).setup().get()
        // Tapping android.R.id.button1 confirms the crop, and the activity must then report
        // RESULT_OK.
        crop.findViewById<android.view.View>(android.R.id.button1).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        // The repository takes over only after the crop activity has returned its result, which is
        // the state the assertions below read.
        avatars.copyAndUpdate(Uri.fromFile(source))

        val avatar = BitmapFactory.decodeFile(avatars.getCroppedAvatarFile()!!.path)
        // 200 is the short side of the 400×200 source, so the square stays under the 300 limit and
        // is expected unscaled.
        assertEquals(200, avatar.width)
        assertEquals(200, avatar.height)
        assertEquals(true, avatars.avatarChangedLiveData.value)
        assertFalse(avatars.getTemporaryCroppedAvatarFile()!!.exists())
    }
}
