/*
 * Binds the main activity layout. bind looks up the foreground pane, the main fragment container,
 * the offline-tickets and retry buttons and the splash frame under the root, and throws naming the
 * first one that is missing. The root field is the root view itself rather than a lookup, so it
 * and getRoot return the same CoordinatorLayout. inflate builds the tree from the layout and
 * passes it to bind.
 */
package de.pridaren.werkself.mobile.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import de.pridaren.werkself.mobile.android.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ConstraintLayout foregroundPane;

  @NonNull
  public final FragmentContainerView mainFragmentContainer;

  @NonNull
  public final ExtendedFloatingActionButton offlineTicketsButton;

  @NonNull
  public final ExtendedFloatingActionButton retryButton;

  /**
   * Same object as rootView, exposed as a public field.
   */
  @NonNull
  public final CoordinatorLayout root;

  @NonNull
  public final FrameLayout splashFrame;

  private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ConstraintLayout foregroundPane,
      @NonNull FragmentContainerView mainFragmentContainer,
      @NonNull ExtendedFloatingActionButton offlineTicketsButton,
      @NonNull ExtendedFloatingActionButton retryButton, @NonNull CoordinatorLayout root,
      @NonNull FrameLayout splashFrame) {
    this.rootView = rootView;
    this.foregroundPane = foregroundPane;
    this.mainFragmentContainer = mainFragmentContainer;
    this.offlineTicketsButton = offlineTicketsButton;
    this.retryButton = retryButton;
    this.root = root;
    this.splashFrame = splashFrame;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; parent only lends layout parameters, and the root is added to it
    // afterwards when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // id is set before every lookup, so a break out of this labelled block leaves it pointing at
    // the view that was not found.
    missingId: {
      id = R.id.foregroundPane;
      ConstraintLayout foregroundPane = ViewBindings.findChildViewById(rootView, id);
      if (foregroundPane == null) {
        break missingId;
      }

      id = R.id.mainFragmentContainer;
      FragmentContainerView mainFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainFragmentContainer == null) {
        break missingId;
      }

      id = R.id.offlineTicketsButton;
      ExtendedFloatingActionButton offlineTicketsButton = ViewBindings.findChildViewById(rootView, id);
      if (offlineTicketsButton == null) {
        break missingId;
      }

      id = R.id.retryButton;
      ExtendedFloatingActionButton retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      // No lookup or null check is needed here because the root is the given view; this cast
      // requires the layout's top element to be a CoordinatorLayout, otherwise it throws
      // ClassCastException.
      CoordinatorLayout root = (CoordinatorLayout) rootView;

      id = R.id.splashFrame;
      FrameLayout splashFrame = ViewBindings.findChildViewById(rootView, id);
      if (splashFrame == null) {
        break missingId;
      }

      return new ActivityMainBinding((CoordinatorLayout) rootView, foregroundPane,
          mainFragmentContainer, offlineTicketsButton, retryButton, root, splashFrame);
    }
    // The exception message carries the full resource name of the missing ID, in
    // package:type/entry form, instead of the bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
