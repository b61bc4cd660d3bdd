/*
 * Binds item_app_suggestion, a LinearLayout row with an ImageView and a TextView. inflate creates
 * the row detached, adds it to the parent only on request, and then calls bind. bind finds both
 * children by id in order and throws a NullPointerException naming the first one missing, so a
 * returned binding always has both views.
 */
package de.pridaren.werkself.mobile.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.pridaren.werkself.mobile.android.R;

/**
 * Binds item_app_suggestion: one suggested app's icon and title in a list row.
 */
public final class ItemAppSuggestionBinding implements ViewBinding {
  /**
   * This is the row itself, the same view that bind was given, kept typed for getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView title;

  private ItemAppSuggestionBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.icon = icon;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAppSuggestionBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the row gets no parent layout params. AppSuggestionsFragment instead uses
    // the three-argument form, passing the RecyclerView as parent with false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAppSuggestionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params, which a list row needs; it is added below when
    // requested.
    View root = inflater.inflate(R.layout.item_app_suggestion, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAppSuggestionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The icon is checked before the title, so if both are missing, the icon's id is the one
      // reported.
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The layout root must be a LinearLayout, or this cast throws.
      return new ItemAppSuggestionBinding((LinearLayout) rootView, icon, title);
    }
    // The id still set when the lookup broke out is turned into its resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
