package de.pridaren.werkself.mobile.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.pridaren.werkself.mobile.android.R;

/**
 * Binds include_progress. Its root is the progressContainer itself, so bind takes the included
 * container, not the layout around it.
 */
public final class IncludeProgressBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout progressContainer;

  @NonNull
  public final ProgressBar progressIndicator;

  private IncludeProgressBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout progressContainer, @NonNull ProgressBar progressIndicator) {
    this.rootView = rootView;
    this.progressContainer = progressContainer;
    this.progressIndicator = progressIndicator;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeProgressBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes produce no layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; with attachToParent true the parent must not be null.
    View root = inflater.inflate(R.layout.include_progress, parent, false);
    if (attachToParent) {
      // Added before bind, so a bind failure leaves the view attached to the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeProgressBinding bind(@NonNull View rootView) {
    int id;
    // The cast below runs before any lookup, so a root that is not a FrameLayout throws
    // ClassCastException before the missing-view check.
    missingId: {
      // The container field and rootView are the same view.
      FrameLayout progressContainer = (FrameLayout) rootView;

      id = R.id.progressIndicator;
      ProgressBar progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      // The layout root must be a FrameLayout, or this cast throws.
      return new IncludeProgressBinding((FrameLayout) rootView, progressContainer,
          progressIndicator);
    }
    // progressIndicator is the only lookup, so this is the only id it can name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
