package de.pridaren.werkself.mobile.android.avatar

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.MutableLiveData
import de.pridaren.werkself.mobile.android.util.avatarCropped
import de.pridaren.werkself.mobile.android.util.avatarCroppedTemporary
import de.pridaren.werkself.mobile.android.util.avatarFullsize
import de.pridaren.werkself.mobile.android.util.avatarTemporary
import java.io.File
import java.io.InputStream

/**
 * A single source of truth for retrieval of, and manipulations to a user's profile image, which is stored in local
 * files on the device.
 */
class AvatarRepository(context: Context) {

    val context = context.applicationContext

    /**
     * A live data that signals when the user's avatar changes, carrying the boolean value `true` on change, `false`
     * until.
     *
     * This is used when the user for example changes to a new image or removes the profile image.
     */
    val avatarChangedLiveData = MutableLiveData(false)

    fun getCroppedAvatarFile() = context.avatarCropped()

    fun getTemporaryCroppedAvatarFile() = context.avatarCroppedTemporary()

    fun clear() {
        context.avatarFullsize()?.delete()
        // Stays true once set: a failed or absent delete keeps an earlier true value instead of
        // resetting to false.
        avatarChangedLiveData.value = getCroppedAvatarFile()?.delete() == true || avatarChangedLiveData.value == true
    }

    /**
     * A null uri changes nothing, and the temporary files are kept.
     */
    fun copyAndUpdate(avatarSourceUri: Uri?) {
        if (avatarSourceUri != null) {
            // The cropped copy goes first; the full-size source is stored only after it succeeds,
            // so a full-size file never appears without its crop.
            if (copyImage(context.avatarCroppedTemporary()?.inputStream(), context.avatarCropped()))
            {
                avatarChangedLiveData.value = true
                copyImage(context.contentResolver.openInputStream(avatarSourceUri), context.avatarFullsize())
            }
            // Temporary files are removed whether or not the copy worked, so a retry starts from a
            // new pick.
            getTemporaryCroppedAvatarFile()?.delete()
            context.avatarTemporary()?.delete()
        }
    }

    private fun copyImage(inputStream: InputStream?, destinationFile: File?): Boolean {
        try {
            // The stream is closed even when the destination is null and nothing is copied.
            inputStream.use { source ->
                return if (source == null || destinationFile == null) false else
                    destinationFile.outputStream().use { source.copyTo(it); true }
            }
        }
        catch (e: Exception) {
            // Copy failures are only logged, the user is not alerted.
            Log.e("MainViewModel", "Copying avatar source image failed", e)
            // Any exception, such as an unreadable uri or a full disk, is reported as false, and
            // the caller then leaves the change flag untouched.
            return false
        }
    }
}
