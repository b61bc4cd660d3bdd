/*
 * Inflates the notification_live_update layout and keeps typed references to its root LinearLayout
 * and ten child views in final fields. Both inflate overloads end in bind, which looks up every
 * child by ID and calls the private constructor only when all of them are found. If any child is
 * missing, bind throws instead of returning, so a binding never exists with a child absent. The
 * fields are set once in the constructor and never reassigned.
 */
package de.pridaren.werkself.mobile.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.pridaren.werkself.mobile.android.R;

public final class NotificationLiveUpdateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout homeColumn;

  @NonNull
  public final ImageView homeTeamLogo;

  @NonNull
  public final ImageView homeTeamName;

  @NonNull
  public final LinearLayout overflowColumn;

  @NonNull
  public final ImageView score;

  @NonNull
  public final ImageView score45;

  @NonNull
  public final ImageView state;

  @NonNull
  public final LinearLayout visitorColumn;

  @NonNull
  public final ImageView visitorTeamLogo;

  @NonNull
  public final ImageView visitorTeamName;

  private NotificationLiveUpdateBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout homeColumn, @NonNull ImageView homeTeamLogo,
      @NonNull ImageView homeTeamName, @NonNull LinearLayout overflowColumn,
      @NonNull ImageView score, @NonNull ImageView score45, @NonNull ImageView state,
      @NonNull LinearLayout visitorColumn, @NonNull ImageView visitorTeamLogo,
      @NonNull ImageView visitorTeamName) {
    this.rootView = rootView;
    this.homeColumn = homeColumn;
    this.homeTeamLogo = homeTeamLogo;
    this.homeTeamName = homeTeamName;
    this.overflowColumn = overflowColumn;
    this.score = score;
    this.score45 = score45;
    this.state = state;
    this.visitorColumn = visitorColumn;
    this.visitorTeamLogo = visitorTeamLogo;
    this.visitorTeamName = visitorTeamName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationLiveUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent to build layout params from, so the root
    // element's layout attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationLiveUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater returns the layout's own root rather than the parent,
    // and bind always receives the view it expects. Attaching happens separately just below.
    View root = inflater.inflate(R.layout.notification_live_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationLiveUpdateBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before the lookup, so after a break id names the first view
    // that was not found. The lookups run in this fixed order, so if both score and state are
    // absent, only score is reported.
    missingId: {
      id = R.id.home_column;
      LinearLayout homeColumn = ViewBindings.findChildViewById(rootView, id);
      if (homeColumn == null) {
        break missingId;
      }

      id = R.id.home_team_logo;
      ImageView homeTeamLogo = ViewBindings.findChildViewById(rootView, id);
      if (homeTeamLogo == null) {
        break missingId;
      }

      id = R.id.home_team_name;
      ImageView homeTeamName = ViewBindings.findChildViewById(rootView, id);
      if (homeTeamName == null) {
        break missingId;
      }

      id = R.id.overflow_column;
      LinearLayout overflowColumn = ViewBindings.findChildViewById(rootView, id);
      if (overflowColumn == null) {
        break missingId;
      }

      id = R.id.score;
      ImageView score = ViewBindings.findChildViewById(rootView, id);
      if (score == null) {
        break missingId;
      }

      id = R.id.score45;
      ImageView score45 = ViewBindings.findChildViewById(rootView, id);
      if (score45 == null) {
        break missingId;
      }

      id = R.id.state;
      ImageView state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      id = R.id.visitor_column;
      LinearLayout visitorColumn = ViewBindings.findChildViewById(rootView, id);
      if (visitorColumn == null) {
        break missingId;
      }

      id = R.id.visitor_team_logo;
      ImageView visitorTeamLogo = ViewBindings.findChildViewById(rootView, id);
      if (visitorTeamLogo == null) {
        break missingId;
      }

      id = R.id.visitor_team_name;
      ImageView visitorTeamName = ViewBindings.findChildViewById(rootView, id);
      if (visitorTeamName == null) {
        break missingId;
      }

      // Reached only when all ten lookups returned non-null, which is what the @NonNull fields
      // rely on.
      return new NotificationLiveUpdateBinding((LinearLayout) rootView, homeColumn, homeTeamLogo,
          homeTeamName, overflowColumn, score, score45, state, visitorColumn, visitorTeamLogo,
          visitorTeamName);
    }
    // Runs only after a break. getResourceName turns the integer ID into its resource name for the
    // message, and the exception propagates to whoever called bind or inflate.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
