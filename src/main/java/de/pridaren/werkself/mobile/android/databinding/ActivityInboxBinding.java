/*
 * Binds the inbox layout. inflate creates the view tree, and bind finds the delete and done
 * buttons, the fragment container and the title under the root by ID, giving a binding whose
 * public fields are never null. A missing view stops binding with an exception that names it, so a
 * layout edit that drops or renames one of these IDs fails at bind time.
 */
package de.pridaren.werkself.mobile.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.pridaren.werkself.mobile.android.R;

public final class ActivityInboxBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final Button delete;

  @NonNull
  public final Button done;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  @NonNull
  public final TextView title;

  private ActivityInboxBinding(@NonNull CoordinatorLayout rootView, @NonNull Button delete,
      @NonNull Button done, @NonNull FragmentContainerView fragmentContainer,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.delete = delete;
    this.done = done;
    this.fragmentContainer = fragmentContainer;
    this.title = title;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInboxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInboxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and calling addView afterwards applies parent's layout parameters to the root
    // while leaving the attach decision to attachToParent; with attachToParent true, parent must
    // not be null.
    View root = inflater.inflate(R.layout.activity_inbox, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInboxBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in declaration order, and any null breaks out with id still set, so only the
    // first missing view is reported.
    missingId: {
      id = R.id.delete;
      Button delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.done;
      Button done = ViewBindings.findChildViewById(rootView, id);
      if (done == null) {
        break missingId;
      }

      id = R.id.fragmentContainer;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast, not looked up, so the layout's top element must be a CoordinatorLayout.
      return new ActivityInboxBinding((CoordinatorLayout) rootView, delete, done, fragmentContainer,
          title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
