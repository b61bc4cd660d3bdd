/*
 * Binds the widget_schedule_large layout: a LinearLayout root holding the error, header,
 * listIsEmpty and timestamp TextViews and a nested LinearLayout called list. inflate creates the
 * layout, optionally adds it to parent, then calls bind. bind looks up the five ids in order and
 * throws a NullPointerException that names the first one it cannot find.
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

import de.pridaren.werkself.mobile.android.R;

public final class WidgetScheduleLargeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView error;

  @NonNull
  public final TextView header;

  @NonNull
  public final LinearLayout list;

  @NonNull
  public final TextView listIsEmpty;

  @NonNull
  public final TextView timestamp;

  private WidgetScheduleLargeBinding(@NonNull LinearLayout rootView, @NonNull TextView error,
      @NonNull TextView header, @NonNull LinearLayout list, @NonNull TextView listIsEmpty,
      @NonNull TextView timestamp) {
    this.rootView = rootView;
    this.error = error;
    this.header = header;
    this.list = list;
    this.listIsEmpty = listIsEmpty;
    this.timestamp = timestamp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetScheduleLargeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetScheduleLargeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so it returns the new root rather than parent; adding it by
    // hand below keeps root pointing at the layout for bind.
    View root = inflater.inflate(R.layout.widget_schedule_large, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetScheduleLargeBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block with id still set to that lookup's constant. For
    // example, if error and header are found but list is absent, id is left as R.id.list and the
    // message names it.
    missingId: {
      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      id = R.id.header;
      TextView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.list;
      LinearLayout list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.list_is_empty;
      TextView listIsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (listIsEmpty == null) {
        break missingId;
      }

      id = R.id.timestamp;
      TextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException even after all
      // five lookups have succeeded.
      return new WidgetScheduleLargeBinding((LinearLayout) rootView, error, header, list,
          listIsEmpty, timestamp);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
