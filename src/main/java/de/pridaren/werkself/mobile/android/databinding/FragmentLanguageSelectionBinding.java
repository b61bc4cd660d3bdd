package de.pridaren.werkself.mobile.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.pridaren.werkself.mobile.android.R;

/**
 * Binds fragment_language_selection: one button per language. All three must exist or bind
 * throws.
 */
public final class FragmentLanguageSelectionBinding implements ViewBinding {
  /**
   * Instances come only from bind, so every field below is non-null once one exists.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button english;

  @NonNull
  public final Button german;

  @NonNull
  public final Button spanish;

  private FragmentLanguageSelectionBinding(@NonNull LinearLayout rootView, @NonNull Button english,
      @NonNull Button german, @NonNull Button spanish) {
    this.rootView = rootView;
    this.english = english;
    this.german = german;
    this.spanish = spanish;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLanguageSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout root's layout_ attributes produce no layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLanguageSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; with attachToParent true the parent must not be null.
    View root = inflater.inflate(R.layout.fragment_language_selection, parent, false);
    if (attachToParent) {
      // The view is added before bind runs, so if bind throws it stays attached to the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLanguageSelectionBinding bind(@NonNull View rootView) {
    // Holds the id of the last lookup tried, which is the missing one when the block is left
    // early.
    int id;
    // Lookups stop at the first missing view; its id is then named in the exception.
    missingId: {
      id = R.id.english;
      Button english = ViewBindings.findChildViewById(rootView, id);
      if (english == null) {
        break missingId;
      }

      id = R.id.german;
      Button german = ViewBindings.findChildViewById(rootView, id);
      if (german == null) {
        break missingId;
      }

      id = R.id.spanish;
      Button spanish = ViewBindings.findChildViewById(rootView, id);
      if (spanish == null) {
        break missingId;
      }

      // The layout root must be a LinearLayout, or this cast throws.
      return new FragmentLanguageSelectionBinding((LinearLayout) rootView, english, german,
          spanish);
    }
    // The message names the view by resource name, such as "<package>:id/german".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
