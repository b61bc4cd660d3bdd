package de.pridaren.werkself.mobile.android.calendar

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.cyneria.calfeedreaderlibrary.CalfeedReaderLibrary
import de.pridaren.werkself.mobile.android.R
import kotlin.text.toHexString

class CyneriaFragmentBridge(val fragment: Fragment) {
    private val urlPattern = Regex("https://calovo\\.de/f/(?:integrate|subscribe)/(.*)/(\\d+)")
    private val viewModel: CyneriaViewModel by fragment.activityViewModels()
    /**
     * Registered at construction because activity result launchers must be registered before the
     * fragment reaches STARTED; create this bridge while the fragment is being initialised.
     */
    private val requestPermissionLauncher = fragment.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        for (permission in PERMISSIONS) {
            // A missing entry counts as denied as well, e.g. when the request was cancelled and
            // the result map is empty.
            if (result[permission] != true) {
                // We miss a permission -> Stop permanently, without retries.
                viewModel.pendingCalendarSubscription = null

                // Tell the user that a permission is missing.
                Toast.makeText(
                    fragment.requireContext(),
                    R.string.missing_permission,
                    Toast.LENGTH_SHORT,
                ).show()
                return@registerForActivityResult
            }
        }

        continueSubscription()
    }

    init {
        // The listener is attached on ON_CREATE, so it is in place again after recreation and can
        // still receive the answer of a dialog shown before it.
        fragment.lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_CREATE) {
                    // Listen for the answer of the permission rationale dialog.
                    fragment.childFragmentManager.setFragmentResultListener(
                        PermissionRationaleDialogFragment.REQUEST_KEY,
                        fragment,
                    ) { _, bundle ->
                        if (bundle.getBoolean(PermissionRationaleDialogFragment.RESULT_ACCEPTED)) {
                            // Rationale is disabled here so an accepted dialog leads straight to
                            // the system prompt instead of showing the dialog again.
                            continueSubscription(false)
                        } else {
                            viewModel.pendingCalendarSubscription = null
                        }
                    }
                }
            },
        )
    }

    /**
     * Subscribe the user for the calendar corresponding to this Cyneria link.
     *
     * @param url The Cyneria URL.
     * @return true if `url` was a Cyneria URL, and the subscription will be handled by this
     * class, false otherwise.
     */
    fun subscribe(url: String): Boolean {
        // Only a full match counts; the last path segment must be digits, and the calendar id is
        // taken from that group.
        urlPattern.matchEntire(url)?.let { match ->
            val id = match.groupValues[2]
            try {
                // Digits alone can still overflow Int, e.g. "99999999999", so the parse stays
                // inside the try.
                val calendarId = id.toInt()
                viewModel.pendingCalendarSubscription = calendarId
                continueSubscription()
            } catch (e: Exception) {
                Log.e(TAG, "Could not read calendar id $id", e)
            }
            // Handled - return true even if id could not be read.
            return true
        }
        return false
    }

    private fun continueSubscription(allowRationale: Boolean = true) {
        // Without a pending id there is nothing to continue, e.g. when a permission result arrives
        // after the request was cleared.
        val id = viewModel.pendingCalendarSubscription ?: return
        val context = fragment.requireContext()
        for (permission in PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                // The dialog is shown if any permission needs a rationale, even when that
                // permission is not the one missing.
                if (allowRationale && PERMISSIONS.any { fragment.shouldShowRequestPermissionRationale(it) }) {
                    // Show an explanatory dialog first.
                    PermissionRationaleDialogFragment().show(fragment.childFragmentManager, null)
                    return
                }

                // Prompt the user to grant the permission.
                try {
                    // Both permissions are always requested together, even if only one is missing.
                    requestPermissionLauncher.launch(PERMISSIONS)
                } catch (e: Exception) {
                    // Log and ignore if our permission requester fails.
                    Log.e(TAG, "Could not launch permission requester", e)
                }
                // The callback of the launcher calls this method again once the user has answered.
                return
            }
        }

        // All permissions are granted, we can process the pending request.
        viewModel.pendingCalendarSubscription = null
        // The pending id is cleared before this call, so an exception from the library does not
        // leave it set for a retry.
        CalfeedReaderLibrary().subscribeToCalfeed(
            context,
            context.getString(CalendarName.of(id)),
            id,
            "Bayer04",
            "#${
                @OptIn(ExperimentalStdlibApi::class)
                context.getColor(R.color.white).toHexString()
            }",
        )
    }

    companion object {
        val TAG = "CyneriaFragmentBridge"
        val PERMISSIONS = arrayOf(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR)
    }
}
