/*
 * Binds fragment_teaching: an ImageView, a Button, a TabLayout and a ViewPager2 under a
 * CoordinatorLayout root. Both inflate overloads inflate the layout detached, attach it to the
 * parent on request, and then call bind. bind looks up the four children in a fixed order and
 * stops at the first one that is missing, throwing a NullPointerException with that view's
 * resource name. Only when all four are found does it return a binding whose fields are all
 * non-null.
 */
package de.pridaren.werkself.mobile.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import de.pridaren.werkself.mobile.android.R;

/**
 * Binds fragment_teaching: the crossfading background, the page pager, its tab indicators and the
 * next button.
 */
public final class FragmentTeachingBinding implements ViewBinding {
  /**
   * This is the same object that was passed to bind, kept with the CoordinatorLayout type so that
   * getRoot returns that type.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageView background;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final TabLayout pageIndicators;

  @NonNull
  public final ViewPager2 pager;

  private FragmentTeachingBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageView background, @NonNull Button nextButton,
      @NonNull TabLayout pageIndicators, @NonNull ViewPager2 pager) {
    this.rootView = rootView;
    this.background = background;
    this.nextButton = nextButton;
    this.pageIndicators = pageIndicators;
    this.pager = pager;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTeachingBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTeachingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; the view is added below when requested.
    View root = inflater.inflate(R.layout.fragment_teaching, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTeachingBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id first, so a break names the missing view.
    missingId: {
      // Lookups run in this order, so when several views are missing, the first one found missing,
      // starting with background, is the one reported.
      id = R.id.background;
      ImageView background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      id = R.id.nextButton;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.pageIndicators;
      TabLayout pageIndicators = ViewBindings.findChildViewById(rootView, id);
      if (pageIndicators == null) {
        break missingId;
      }

      // The pager is the last view checked, so if the exception names the pager, the other three
      // views were all found.
      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      // The layout root must be a CoordinatorLayout, or this cast throws.
      return new FragmentTeachingBinding((CoordinatorLayout) rootView, background, nextButton,
          pageIndicators, pager);
    }
    // The id that broke out is turned into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
