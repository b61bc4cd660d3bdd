package de.pridaren.werkself.mobile.android.ui.view

import coil.decode.DataSource
import coil.request.ImageResult
import coil.request.SuccessResult
import coil.transition.CrossfadeTransition
import coil.transition.Transition
import coil.transition.TransitionTarget

/** This transition will just always fade when loading images. It helps if Coil's default mechanism chooses to not
 * crossfade, e.g. for results served from the memory cache. */
class ForcedCrossfadeTransition : Transition {

    val crossfadeTransition = CrossfadeTransition(FADE_DURATION_MS)

    override suspend fun transition(target: TransitionTarget, result: ImageResult) {
        // Coil does not crossfade memory-cache hits, so those results are relabelled as MEMORY to
        // force the fade.
        val input =
            result.takeIf { (it as? SuccessResult)?.metadata?.dataSource == DataSource.MEMORY_CACHE }
                ?.let {
                    // Safe cast by construction: takeIf only passes SuccessResult values.
                    it as SuccessResult
                    val derivedMetadata = it.metadata.copy(dataSource = DataSource.MEMORY)
                    it.copy(metadata = derivedMetadata)
                } ?: result
        crossfadeTransition.transition(target, input)
    }

    companion object {
        private const val FADE_DURATION_MS = 250
    }
}
