/*
 * Binds the widget_scheduled_match_small_live layout, which matches the small match widget with an
 * added phase text. inflate creates the view unattached, attaches it to the parent only when
 * attachToParent is true, and hands it to bind. bind also works on a view inflated elsewhere. bind
 * fetches nine children by id in a set order and stops at the first missing one with a
 * NullPointerException carrying its resource name. The root must be a LinearLayout; it is cast
 * rather than looked up and kept as both rootView and root.
 */
package de.pridaren.werkself.mobile.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.pridaren.werkself.mobile.android.R;

public final class WidgetScheduledMatchSmallLiveBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView homeScore;

  @NonNull
  public final TextView homeScore45;

  @NonNull
  public final ImageView homeTeamLogo;

  @NonNull
  public final TextView kickoff;

  /**
   * Present only in the live variants; bind rejects a layout lacking it.
   */
  @NonNull
  public final TextView phase;

  @NonNull
  public final LinearLayout root;

  @NonNull
  public final LinearLayout score45;

  @NonNull
  public final TextView visitorScore;

  @NonNull
  public final TextView visitorScore45;

  @NonNull
  public final ImageView visitorTeamLogo;

  /**
   * Only bind constructs this, after all nine lookups succeed, so every field is non-null.
   */
  private WidgetScheduledMatchSmallLiveBinding(@NonNull LinearLayout rootView,
      @NonNull TextView homeScore, @NonNull TextView homeScore45,
      @NonNull ImageView homeTeamLogo, @NonNull TextView kickoff, @NonNull TextView phase,
      @NonNull LinearLayout root, @NonNull LinearLayout score45, @NonNull TextView visitorScore,
      @NonNull TextView visitorScore45, @NonNull ImageView visitorTeamLogo) {
    this.rootView = rootView;
    this.homeScore = homeScore;
    this.homeScore45 = homeScore45;
    this.homeTeamLogo = homeTeamLogo;
    this.kickoff = kickoff;
    this.phase = phase;
    this.root = root;
    this.score45 = score45;
    this.visitorScore = visitorScore;
    this.visitorScore45 = visitorScore45;
    this.visitorTeamLogo = visitorTeamLogo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetScheduledMatchSmallLiveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetScheduledMatchSmallLiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the layout's own root for bind. Parent, if given, only lends
    // layout parameters until addView attaches it.
    View root = inflater.inflate(R.layout.widget_scheduled_match_small_live, parent, false);
    // Requires a non-null parent; null with true makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetScheduledMatchSmallLiveBinding bind(@NonNull View rootView) {
    // The first missing child view breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.home_score;
      TextView homeScore = ViewBindings.findChildViewById(rootView, id);
      if (homeScore == null) {
        break missingId;
      }

      id = R.id.home_score45;
      TextView homeScore45 = ViewBindings.findChildViewById(rootView, id);
      if (homeScore45 == null) {
        break missingId;
      }

      id = R.id.home_team_logo;
      ImageView homeTeamLogo = ViewBindings.findChildViewById(rootView, id);
      if (homeTeamLogo == null) {
        break missingId;
      }

      id = R.id.kickoff;
      TextView kickoff = ViewBindings.findChildViewById(rootView, id);
      if (kickoff == null) {
        break missingId;
      }

      id = R.id.phase;
      TextView phase = ViewBindings.findChildViewById(rootView, id);
      if (phase == null) {
        break missingId;
      }

      // The cast comes after five lookups. With a wrong root type and kickoff missing, the caller
      // sees the missing-view error, not a ClassCastException.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.score45;
      LinearLayout score45 = ViewBindings.findChildViewById(rootView, id);
      if (score45 == null) {
        break missingId;
      }

      id = R.id.visitor_score;
      TextView visitorScore = ViewBindings.findChildViewById(rootView, id);
      if (visitorScore == null) {
        break missingId;
      }

      id = R.id.visitor_score45;
      TextView visitorScore45 = ViewBindings.findChildViewById(rootView, id);
      if (visitorScore45 == null) {
        break missingId;
      }

      id = R.id.visitor_team_logo;
      ImageView visitorTeamLogo = ViewBindings.findChildViewById(rootView, id);
      if (visitorTeamLogo == null) {
        break missingId;
      }

      return new WidgetScheduledMatchSmallLiveBinding((LinearLayout) rootView, homeScore,
          homeScore45, homeTeamLogo, kickoff, phase, root, score45, visitorScore, visitorScore45,
          visitorTeamLogo);
    }
    // Only the break path gets here, with id set to the step that failed. getResourceName yields
    // the package:type/entry form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
