/*
 * inflate creates the layout without attaching it and hands the root to bind. bind looks up the
 * single required WebView and builds the binding from the root and that view. If the view is
 * missing, the label block jumps to a NullPointerException that names the missing id.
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
 * Binds fragment_age_issue, a FrameLayout around the WebView that shows the notice.
 */
public final class FragmentAgeIssueBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final WebView webView;

  private FragmentAgeIssueBinding(@NonNull FrameLayout rootView, @NonNull WebView webView) {
    this.rootView = rootView;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAgeIssueBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without attaching, and no parent supplies its layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAgeIssueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; with attachToParent true the parent must not be null.
    View root = inflater.inflate(R.layout.fragment_age_issue, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAgeIssueBinding bind(@NonNull View rootView) {
    int id;
    // Returning from inside the block skips the throw below; a break jumps straight to it with id
    // still holding the missing view's id.
    missingId: {
      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The layout root must be a FrameLayout, or this cast throws.
      return new FragmentAgeIssueBinding((FrameLayout) rootView, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException, although nothing null was dereferenced; the message names the
    // missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
