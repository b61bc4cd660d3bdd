package de.pridaren.werkself.mobile.android.ui.view;

import androidx.activity.OnBackPressedCallback;

import kotlin.Unit;

/**
 * OnBackPressedCallback reports changes of its enabled state only to the dispatcher it is
 * registered with. A callback that is wrapped instead of registered has no such listener, so the
 * wrapper takes that slot to follow the state.
 */
final class OnBackPressedCallbacks {
  private OnBackPressedCallbacks() {
  }

  /**
   * The callback has a single slot, so a second call replaces the first action.
   */
  static void onEnabledChanged(OnBackPressedCallback callback, Runnable action) {
    callback.setEnabledChangedCallback$activity_release(() -> {
      action.run();
      return Unit.INSTANCE;
    });
  }
}
