/*
 * Binds the choose-language layout's views to typed fields. inflate builds the view tree and hands
 * it to bind, which looks up the back button, the fragment container and the title by ID under the
 * root, and throws if any of them is absent. Callers take the tree from getRoot and use the public
 * fields without further lookups.
 */
package de.pridaren.werkself.mobile.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.pridaren.werkself.mobile.android.R;

public final class ActivityChooseLanguageBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageButton back;

  @NonNull
  public final FragmentContainerView languageSelectionFragment;

  @NonNull
  public final TextView title;

  private ActivityChooseLanguageBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageButton back, @NonNull FragmentContainerView languageSelectionFragment,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.back = back;
    this.languageSelectionFragment = languageSelectionFragment;
    this.title = title;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChooseLanguageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChooseLanguageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated unattached, with parent only supplying layout parameters, and is
    // added by hand when asked; attachToParent true therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_choose_language, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChooseLanguageBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before checking it, so breaking out of this block leaves the
    // ID of the first missing view for the error message.
    missingId: {
      id = R.id.back;
      ImageButton back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.language_selection_fragment;
      FragmentContainerView languageSelectionFragment = ViewBindings.findChildViewById(rootView, id);
      if (languageSelectionFragment == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a CoordinatorLayout; any other root type throws
      // ClassCastException here.
      return new ActivityChooseLanguageBinding((CoordinatorLayout) rootView, back,
          languageSelectionFragment, title);
    }
    // getResourceName gives the full name in package:type/entry form, so the message says which
    // view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
