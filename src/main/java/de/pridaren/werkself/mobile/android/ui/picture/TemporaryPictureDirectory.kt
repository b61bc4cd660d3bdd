package de.pridaren.werkself.mobile.android.ui.picture

import android.content.Context
import java.io.File

/**
 * This references a temporary directory in the application's cache directory.
 *
 * The directory will be created right after construction if it does not already exist.
 */
class TemporaryPictureDirectory(context: Context) : File(context.cacheDir, "Pictures") {

    /**
     * Creation runs on every construction; if mkdirs fails, writing a file into the directory
     * fails later instead.
     */
    init {
        if (!isDirectory) {
            mkdirs()
        }
    }
}
