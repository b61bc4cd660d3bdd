/*
 * Binds the wallet layout. bind resolves the back button, the two swipe indicator images, the
 * ViewPager2, the title and the ViewSwitcher under the root by ID, and inflate builds the layout
 * before handing it to bind. The result exposes each of these as a non-null public field and the
 * CoordinatorLayout root through getRoot. A layout lacking any of the six IDs, or holding a
 * different view type at one of them, fails during bind.
 */
package de.pridaren.werkself.mobile.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import de.pridaren.werkself.mobile.android.R;

public final class ActivityWalletBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageButton back;

  @NonNull
  public final ImageView indicatorSwipeLeft;

  @NonNull
  public final ImageView indicatorSwipeRight;

  @NonNull
  public final ViewPager2 pager;

  @NonNull
  public final TextView title;

  @NonNull
  public final ViewSwitcher viewswitcher;

  private ActivityWalletBinding(@NonNull CoordinatorLayout rootView, @NonNull ImageButton back,
      @NonNull ImageView indicatorSwipeLeft, @NonNull ImageView indicatorSwipeRight,
      @NonNull ViewPager2 pager, @NonNull TextView title, @NonNull ViewSwitcher viewswitcher) {
    this.rootView = rootView;
    this.back = back;
    this.indicatorSwipeLeft = indicatorSwipeLeft;
    this.indicatorSwipeRight = indicatorSwipeRight;
    this.pager = pager;
    this.title = title;
    this.viewswitcher = viewswitcher;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWalletBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWalletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached during inflation; parent only supplies layout parameters, and
    // addView runs when attachToParent is true, so that case needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_wallet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWalletBinding bind(@NonNull View rootView) {
    int id;
    // Six lookups run in a fixed order, and each writes its ID into id first, so the break leaves
    // the first missing view's ID for the error.
    missingId: {
      id = R.id.back;
      ImageButton back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.indicator_swipe_left;
      ImageView indicatorSwipeLeft = ViewBindings.findChildViewById(rootView, id);
      if (indicatorSwipeLeft == null) {
        break missingId;
      }

      id = R.id.indicator_swipe_right;
      ImageView indicatorSwipeRight = ViewBindings.findChildViewById(rootView, id);
      if (indicatorSwipeRight == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.viewswitcher;
      ViewSwitcher viewswitcher = ViewBindings.findChildViewById(rootView, id);
      if (viewswitcher == null) {
        break missingId;
      }

      // Only the root is cast rather than looked up, so it has to be a CoordinatorLayout.
      return new ActivityWalletBinding((CoordinatorLayout) rootView, back, indicatorSwipeLeft,
          indicatorSwipeRight, pager, title, viewswitcher);
    }
    // The full resource name, not the numeric ID, goes into the message so the missing view can be
    // named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
