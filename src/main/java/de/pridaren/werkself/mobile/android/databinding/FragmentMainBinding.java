/*
 * Binds fragment_main, which has a FrameLayout root holding a fullscreen container FrameLayout and
 * a WebView. Both inflate overloads build the layout detached, add it to the parent when asked,
 * and then pass it to bind. bind looks up each required child by its id and casts the root. If
 * either child is missing, bind throws a NullPointerException that names the missing resource, so
 * no binding is ever built with a null view.
 */
package de.pridaren.werkself.mobile.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.pridaren.werkself.mobile.android.R;

/**
 * Holds typed references to the views of fragment_main.
 */
public final class FragmentMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout fullscreenContainer;

  @NonNull
  public final WebView webcontent;

  private FragmentMainBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout fullscreenContainer, @NonNull WebView webcontent) {
    this.rootView = rootView;
    this.fullscreenContainer = fullscreenContainer;
    this.webcontent = webcontent;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a parent, and it is only bound,
    // not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here even when attaching, so inflate returns the layout's own root
    // rather than the parent, which bind needs. If attachToParent is true, a null parent makes
    // addView throw.
    View root = inflater.inflate(R.layout.fragment_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMainBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets each failed lookup break out while id still holds the missing view's
    // id, so only a complete set of views reaches the return.
    missingId: {
      id = R.id.fullscreenContainer;
      FrameLayout fullscreenContainer = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenContainer == null) {
        break missingId;
      }

      id = R.id.webcontent;
      WebView webcontent = ViewBindings.findChildViewById(rootView, id);
      if (webcontent == null) {
        break missingId;
      }

      // The layout root must be a FrameLayout, or this cast throws.
      return new FragmentMainBinding((FrameLayout) rootView, fullscreenContainer, webcontent);
    }
    // For example, if webcontent is absent, id is still R.id.webcontent and the message ends with
    // its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
