/*
 * Checks PictureEditDialogFragment's list items in a plain AppCompatActivity, whose
 * activity-scoped MainViewModel receives the chosen action. tap() shows a new dialog, records its
 * labels, clicks the item at the position and runs the main looper. Without a cropped avatar the
 * dialog offers three items. With one it offers four, and the third then deletes both avatar
 * files.
 */
package de.pridaren.werkself.mobile.android.ui

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import de.pridaren.werkself.mobile.android.util.avatarCropped
import de.pridaren.werkself.mobile.android.util.avatarFullsize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PictureEditDialogFragmentTest {
    private lateinit var activity: AppCompatActivity
    private lateinit var viewModel: MainViewModel

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Scoped to the activity, so the assertions read the activity's own instance.
        viewModel = ViewModelProvider(activity)[MainViewModel::class.java]
    }

    /** Opens the dialog and taps the item at [position]; returns the labels it offered. */
    private fun tap(position: Int): List<String> {
        val fragment = PictureEditDialogFragment()
        fragment.showNow(activity.supportFragmentManager, "picture")
        val list = (fragment.requireDialog() as AlertDialog).listView
        val labels = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // The click passes a real item view from the adapter, as a touch on the list would.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        // The click's effects are posted, so the looper runs before the labels are returned.
        ShadowLooper.idleMainLooper()
        return labels
    }

    @Test
    fun theItemsDoWhatTheySayWithAndWithoutAnAvatar() {
        // The full-size file is written first so the cancel tap can show that it survives.
        val fullsize = activity.avatarFullsize()!!.apply { parentFile!!.mkdirs(); writeText("full") }

        // Item 0 is the camera and item 1 the gallery, both reported through
        // pictureEditActionLiveData.
        assertEquals(3, tap(0).size)
        assertEquals(PictureEditDialogFragment.Action.CAMERA, viewModel.pictureEditActionLiveData.value)
        tap(1)
        assertEquals(PictureEditDialogFragment.Action.GALLERY, viewModel.pictureEditActionLiveData.value)
        // without an avatar the third item is cancel: nothing is deleted
        tap(2)
        assertTrue(fullsize.exists())

        // Writing the cropped file makes the next dialog offer four items.
        val cropped = activity.avatarCropped()!!.apply { writeText("cropped") }
        // with an avatar the third item deletes it, the fourth cancels
        assertEquals(4, tap(3).size)
        assertTrue(cropped.exists())
        tap(2)
        assertFalse(cropped.exists())
        assertFalse(fullsize.exists())
        // The deletion is also signalled through avatarChangedLiveData.
        assertEquals(true, viewModel.avatarRepository.avatarChangedLiveData.value)
    }
}
