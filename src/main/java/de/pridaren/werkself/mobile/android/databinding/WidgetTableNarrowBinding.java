/*
 * Binds the widget_table_narrow layout: title, timestamp, empty and error texts and a listTable
 * LinearLayout, all inside an outer LinearLayout. inflate builds it detached, attaches it to a
 * parent only on request and calls bind. bind also accepts a view inflated elsewhere. bind
 * resolves five ids in a fixed order, throwing a NullPointerException that names the first one
 * absent, and only then builds the binding.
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

public final class WidgetTableNarrowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView empty;

  @NonNull
  public final TextView error;

  @NonNull
  public final LinearLayout listTable;

  /**
   * Another name for the root LinearLayout, the same object rootView holds.
   */
  @NonNull
  public final LinearLayout tableWidget;

  @NonNull
  public final TextView timestamp;

  @NonNull
  public final TextView widgetTitle;

  private WidgetTableNarrowBinding(@NonNull LinearLayout rootView, @NonNull TextView empty,
      @NonNull TextView error, @NonNull LinearLayout listTable, @NonNull LinearLayout tableWidget,
      @NonNull TextView timestamp, @NonNull TextView widgetTitle) {
    this.rootView = rootView;
    this.empty = empty;
    this.error = error;
    this.listTable = listTable;
    this.tableWidget = tableWidget;
    this.timestamp = timestamp;
    this.widgetTitle = widgetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetTableNarrowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetTableNarrowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout's own root, which bind casts. addView
    // attaches it only when attachToParent is true.
    View root = inflater.inflate(R.layout.widget_table_narrow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetTableNarrowBinding bind(@NonNull View rootView) {
    // The first missing child view breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      id = R.id.listTable;
      LinearLayout listTable = ViewBindings.findChildViewById(rootView, id);
      if (listTable == null) {
        break missingId;
      }

      // The cast follows three lookups, so a non-LinearLayout root lacking R.id.empty reports the
      // missing view rather than a ClassCastException.
      LinearLayout tableWidget = (LinearLayout) rootView;

      id = R.id.timestamp;
      TextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      id = R.id.widget_title;
      TextView widgetTitle = ViewBindings.findChildViewById(rootView, id);
      if (widgetTitle == null) {
        break missingId;
      }

      return new WidgetTableNarrowBinding((LinearLayout) rootView, empty, error, listTable,
          tableWidget, timestamp, widgetTitle);
    }
    // Example: if listTable and timestamp are both missing, id holds listTable, the first checked,
    // and only that name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
