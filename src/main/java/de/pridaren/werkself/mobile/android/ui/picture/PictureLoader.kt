package de.pridaren.werkself.mobile.android.ui.picture

import java.io.File

/**
 * Loads a single picture from one source into a local file.
 */
interface PictureLoader {

    /**
     * This loads the picture into a temporary file and returns that file, or `null` if the
     * picture could not be loaded.
     *
     * This will produce [kotlinx.coroutines.CancellationException]s if the coroutine is cancelled.
     */
    suspend fun load(): File?
}
