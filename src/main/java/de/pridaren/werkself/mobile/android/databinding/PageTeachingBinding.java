/*
 * Inflates the page_teaching layout and holds its ConstraintLayout root, two TextViews and a
 * Lottie animation view. Both inflate overloads inflate the layout without attaching it during
 * inflation, optionally add it to the parent, then call bind. bind looks up the three children in
 * a fixed order and returns a binding only when all are present. Otherwise it throws, naming the
 * first missing ID.
 */
package de.pridaren.werkself.mobile.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;

import de.pridaren.werkself.mobile.android.R;

public final class PageTeachingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView headline;

  @NonNull
  public final LottieAnimationView lottieAnimation;

  @NonNull
  public final TextView subHeadline;

  private PageTeachingBinding(@NonNull ConstraintLayout rootView, @NonNull TextView headline,
      @NonNull LottieAnimationView lottieAnimation, @NonNull TextView subHeadline) {
    this.rootView = rootView;
    this.headline = headline;
    this.lottieAnimation = lottieAnimation;
    this.subHeadline = subHeadline;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageTeachingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageTeachingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here even when the caller asks to attach. This keeps the returned view
    // the layout root, which is what bind needs. The parent still supplies layout params during
    // inflation.
    View root = inflater.inflate(R.layout.page_teaching, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageTeachingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.headline;
      TextView headline = ViewBindings.findChildViewById(rootView, id);
      if (headline == null) {
        break missingId;
      }

      // The view found under this ID is assigned to a LottieAnimationView variable, so the layout
      // must declare a view of that class here.
      id = R.id.lottieAnimation;
      LottieAnimationView lottieAnimation = ViewBindings.findChildViewById(rootView, id);
      if (lottieAnimation == null) {
        break missingId;
      }

      id = R.id.subHeadline;
      TextView subHeadline = ViewBindings.findChildViewById(rootView, id);
      if (subHeadline == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a ConstraintLayout.
      return new PageTeachingBinding((ConstraintLayout) rootView, headline, lottieAnimation,
          subHeadline);
    }
    // Reached only after a break. id holds whichever of the three IDs failed first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
