package de.pridaren.werkself.mobile.android.calendar

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

class CyneriaViewModel(private val state: SavedStateHandle) : ViewModel() {
    companion object {
        const val STATE_PENDING_CALENDAR_SUBSCRIPTION = "pendingCalendarSubscription"
    }

    /**
     * Id of a calendar for which we are waiting for permissions.
     *
     * Initial state: null.
     *
     * Set by [CyneriaFragmentBridge.subscribe] and checked again after the permission request.
     *
     * The pending calendar subscription is reset (set back to `null`) in following cases:
     * - All permissions are granted and the subscription is carried out (success)
     * - [CyneriaFragmentBridge.requestPermissionLauncher]'s callback was called and a permission was denied (failure)
     * - User denies a "permission rationale" dialog
     *
     * The value is kept in the [SavedStateHandle], so it survives a recreation of the fragment. */
    var pendingCalendarSubscription: Int?
        get() = state.get<Int>(STATE_PENDING_CALENDAR_SUBSCRIPTION)
        set(value) {
            // Assigning null keeps the key with a null value; the getter then returns null, which
            // has the same effect as having no entry.
            state[STATE_PENDING_CALENDAR_SUBSCRIPTION] = value
        }
}
