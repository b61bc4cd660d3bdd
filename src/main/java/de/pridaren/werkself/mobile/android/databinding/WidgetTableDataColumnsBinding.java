/*
 * Binds the views of widget_table_data_columns directly onto a caller-supplied parent instead of
 * onto a root of its own. inflate always attaches the layout's views to parent and then binds
 * parent itself, so getRoot returns that parent. bind accepts any View, looks up six column text
 * views in a fixed order and throws a NullPointerException naming the first one absent.
 */
package de.pridaren.werkself.mobile.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.pridaren.werkself.mobile.android.R;

public final class WidgetTableDataColumnsBinding implements ViewBinding {
  /**
   * Typed as View, not a layout class: it is whatever container the columns were inflated into.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView gamesLost;

  @NonNull
  public final TextView gamesPlayed;

  @NonNull
  public final TextView gamesTied;

  @NonNull
  public final TextView gamesWon;

  @NonNull
  public final TextView goalDifference;

  @NonNull
  public final TextView points;

  private WidgetTableDataColumnsBinding(@NonNull View rootView, @NonNull TextView gamesLost,
      @NonNull TextView gamesPlayed, @NonNull TextView gamesTied, @NonNull TextView gamesWon,
      @NonNull TextView goalDifference, @NonNull TextView points) {
    this.rootView = rootView;
    this.gamesLost = gamesLost;
    this.gamesPlayed = gamesPlayed;
    this.gamesTied = gamesTied;
    this.gamesWon = gamesWon;
    this.goalDifference = goalDifference;
    this.points = points;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetTableDataColumnsBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // An explicit check, because the views are attached to parent; a null parent fails here with
    // the message "parent" before inflating.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the layout to parent. Its return value is ignored and
    // parent is bound, so the ids are looked up among parent's descendants.
    inflater.inflate(R.layout.widget_table_data_columns, parent);
    return bind(parent);
  }

  /**
   * There is no cast here, so rootView can be any View. One without the six ids fails at the first
   * absent one, gamesLost being checked first.
   */
  @NonNull
  public static WidgetTableDataColumnsBinding bind(@NonNull View rootView) {
    // The first missing child view breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.gamesLost;
      TextView gamesLost = ViewBindings.findChildViewById(rootView, id);
      if (gamesLost == null) {
        break missingId;
      }

      id = R.id.gamesPlayed;
      TextView gamesPlayed = ViewBindings.findChildViewById(rootView, id);
      if (gamesPlayed == null) {
        break missingId;
      }

      id = R.id.gamesTied;
      TextView gamesTied = ViewBindings.findChildViewById(rootView, id);
      if (gamesTied == null) {
        break missingId;
      }

      id = R.id.gamesWon;
      TextView gamesWon = ViewBindings.findChildViewById(rootView, id);
      if (gamesWon == null) {
        break missingId;
      }

      id = R.id.goalDifference;
      TextView goalDifference = ViewBindings.findChildViewById(rootView, id);
      if (goalDifference == null) {
        break missingId;
      }

      id = R.id.points;
      TextView points = ViewBindings.findChildViewById(rootView, id);
      if (points == null) {
        break missingId;
      }

      return new WidgetTableDataColumnsBinding(rootView, gamesLost, gamesPlayed, gamesTied, gamesWon,
          goalDifference, points);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
