package de.pridaren.werkself.mobile.android.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Utility class to simplify launching coroutines on a [CoroutineScope].
 * Stores the launched [Job] and makes sure the previous launch is cancelled (if any), before launching a new one.
 *
 * @constructor Create new instance of this class.
 *
 * @property coroutineScope The scope we launch coroutines on.
 */
class SingleJobLauncher(private val coroutineScope: CoroutineScope) {
	/**
	 * The currently running coroutine job.
	 */
	var currentJob: Job? = null
		private set

	/**
	 * Launches a new coroutine and stores the [Job] instance.
	 *
	 * @see CoroutineScope.launch
	 */
	fun launch(
		context: CoroutineContext = EmptyCoroutineContext,
		start: CoroutineStart = CoroutineStart.DEFAULT,
		block: suspend CoroutineScope.() -> Unit
	) {
		// Cancelling before launching keeps at most one job from this launcher active at a time.
		currentJob?.cancel()
		// Replaces the stored job even when start is lazy, so a lazily started job also counts as
		// current.
		currentJob = coroutineScope.launch(context, start, block)
	}

	/**
	 * Cancels the currently running coroutine if any.
	 */
	fun cancel() {
		// The field is cleared before cancelling, so currentJob is null by the time the job
		// receives its cancellation.
		currentJob?.let {
			currentJob = null
			it.cancel()
		}
	}
}
