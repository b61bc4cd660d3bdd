/*
 * Wraps a layout whose root is itself a PlayerView, so one object serves as both the root and the
 * playerView field. inflate creates splash_video and passes its root to bind, which checks for
 * null and casts instead of searching for child views.
 */
package de.pridaren.werkself.mobile.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;

import de.pridaren.werkself.mobile.android.R;

public final class SplashVideoBinding implements ViewBinding {
  @NonNull
  private final PlayerView rootView;

  @NonNull
  public final PlayerView playerView;

  private SplashVideoBinding(@NonNull PlayerView rootView, @NonNull PlayerView playerView) {
    this.rootView = rootView;
    this.playerView = playerView;
  }

  @Override
  @NonNull
  public PlayerView getRoot() {
    return rootView;
  }

  @NonNull
  public static SplashVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SplashVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.splash_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SplashVideoBinding bind(@NonNull View rootView) {
    // No id lookup happens here, so a null root is caught explicitly, and a root of another class
    // fails with ClassCastException at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    PlayerView playerView = (PlayerView) rootView;

    return new SplashVideoBinding((PlayerView) rootView, playerView);
  }
}
