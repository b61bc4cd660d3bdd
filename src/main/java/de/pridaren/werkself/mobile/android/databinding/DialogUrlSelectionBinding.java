/*
 * Binds the URL selection dialog layout. inflate builds a LinearLayout-rooted view tree, and bind
 * finds the current URL hint text and the TextInputEditText for the URL under it. bind throws an
 * exception naming the first missing ID. Callers read or set text through the two public fields
 * and place the tree obtained from getRoot.
 */
package de.pridaren.werkself.mobile.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;

import de.pridaren.werkself.mobile.android.R;

public final class DialogUrlSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView currentUrlHint;

  @NonNull
  public final TextInputEditText url;

  private DialogUrlSelectionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView currentUrlHint, @NonNull TextInputEditText url) {
    this.rootView = rootView;
    this.currentUrlHint = currentUrlHint;
    this.url = url;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUrlSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUrlSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, with parent used only for layout parameters; attachToParent true adds
    // the view afterwards and then requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_url_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUrlSelectionBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress, so breaking out of the block reports the hint or the edit
    // field, whichever is absent first.
    missingId: {
      id = R.id.currentUrlHint;
      TextView currentUrlHint = ViewBindings.findChildViewById(rootView, id);
      if (currentUrlHint == null) {
        break missingId;
      }

      id = R.id.url;
      TextInputEditText url = ViewBindings.findChildViewById(rootView, id);
      if (url == null) {
        break missingId;
      }

      // The cast makes a root that is not a LinearLayout throw ClassCastException.
      return new DialogUrlSelectionBinding((LinearLayout) rootView, currentUrlHint, url);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
