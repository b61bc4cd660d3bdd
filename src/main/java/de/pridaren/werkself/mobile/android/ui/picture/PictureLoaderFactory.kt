package de.pridaren.werkself.mobile.android.ui.picture

/**
 * Decides whether a URL is supported and, if so, creates its loader.
 */
interface PictureLoaderFactory {

    /**
     * Creates a [PictureLoader] for the given [url].
     *
     * If the given [url] is not supported by this factory, `null` is returned.
     */
    fun createLoader(url: String): PictureLoader?
}
