/*
 * Binds fragment_simple_web, which holds only a WebView under a CoordinatorLayout root. Both
 * inflate overloads end in bind, which looks the WebView up by id and wraps it together with the
 * cast root. When the WebView is missing, bind throws a NullPointerException with the view's
 * resource name instead of returning a binding.
 */
package de.pridaren.werkself.mobile.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.pridaren.werkself.mobile.android.R;

/**
 * Binds fragment_simple_web, a CoordinatorLayout around the one WebView.
 */
public final class FragmentSimpleWebBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final WebView webcontent;

  private FragmentSimpleWebBinding(@NonNull CoordinatorLayout rootView,
      @NonNull WebView webcontent) {
    this.rootView = rootView;
    this.webcontent = webcontent;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSimpleWebBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root gets no layout params from a parent and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSimpleWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; with attachToParent true the parent must not be null.
    View root = inflater.inflate(R.layout.fragment_simple_web, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSimpleWebBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this labeled block skips the return, and id still holds the id of the view
    // that was not found.
    missingId: {
      id = R.id.webcontent;
      WebView webcontent = ViewBindings.findChildViewById(rootView, id);
      if (webcontent == null) {
        break missingId;
      }

      // The layout root must be a CoordinatorLayout, or this cast throws.
      return new FragmentSimpleWebBinding((CoordinatorLayout) rootView, webcontent);
    }
    // The message names the missing view, built from the id that is still set when the lookup
    // broke out.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
