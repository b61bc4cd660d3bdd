/*
 * Binds the widget_table_loading layout: an outer LinearLayout plus loading and title texts.
 * inflate creates it detached, adds it to a parent on request and calls bind. bind can also wrap a
 * view inflated elsewhere. bind fails with a NullPointerException naming the first absent id.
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

public final class WidgetTableLoadingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView; bind obtains it by casting the root, not by id.
   */
  @NonNull
  public final LinearLayout tableWidget;

  @NonNull
  public final TextView widgetLoading;

  @NonNull
  public final TextView widgetTitle;

  private WidgetTableLoadingBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout tableWidget, @NonNull TextView widgetLoading,
      @NonNull TextView widgetTitle) {
    this.rootView = rootView;
    this.tableWidget = tableWidget;
    this.widgetLoading = widgetLoading;
    this.widgetTitle = widgetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetTableLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetTableLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false so the returned view is the layout root for bind. A true attachToParent with a null
    // parent then fails at addView.
    View root = inflater.inflate(R.layout.widget_table_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetTableLoadingBinding bind(@NonNull View rootView) {
    // The first missing child view breaks out with its id for the error message.
    int id;
    missingId: {
      // The cast runs before any lookup, so a root that is not a LinearLayout throws
      // ClassCastException before a missing child could be reported.
      LinearLayout tableWidget = (LinearLayout) rootView;

      id = R.id.widget_loading;
      TextView widgetLoading = ViewBindings.findChildViewById(rootView, id);
      if (widgetLoading == null) {
        break missingId;
      }

      id = R.id.widget_title;
      TextView widgetTitle = ViewBindings.findChildViewById(rootView, id);
      if (widgetTitle == null) {
        break missingId;
      }

      return new WidgetTableLoadingBinding((LinearLayout) rootView, tableWidget, widgetLoading,
          widgetTitle);
    }
    // Only widget_loading or widget_title can be named here, whichever is absent first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
