/*
 * Holds typed references to the 46 views with ids that bind requires in the page_ticket layout, so
 * callers can reach them without their own lookups. A caller either inflates the layout through
 * one of the inflate overloads, which hand the new root to bind, or passes an already inflated
 * view straight to bind. bind looks up each id under the root in a fixed order, stops at the first
 * id it cannot find and throws with that id's resource name. It builds an instance only when every
 * lookup succeeds, and because all fields are final, an instance stays tied to the view tree it
 * was bound from.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.pridaren.werkself.mobile.android.R;

public final class PageTicketBinding implements ViewBinding {
  /**
   * The root of the bound tree, exposed only through getRoot; bind casts the view it receives to
   * LinearLayout, so the layout's top element has to be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView address;

  @NonNull
  public final TextView block;

  @NonNull
  public final TextView buttonShowCode;

  @NonNull
  public final ImageView competitionBanner;

  @NonNull
  public final TextView competitionBannerText;

  @NonNull
  public final ImageView competitionLogo;

  @NonNull
  public final TextView date;

  @NonNull
  public final TextView dateNotConfirmed;

  /**
   * groupBlock, groupKickoff, groupOpening, groupPriceCategory, groupRow, groupSeat and groupVenue
   * are real ConstraintLayout containers that lay out their own children, unlike
   * groupMatchPairings below.
   */
  @NonNull
  public final ConstraintLayout groupBlock;

  @NonNull
  public final ConstraintLayout groupKickoff;

  /**
   * A ConstraintLayout Group helper rather than a container: it draws nothing itself and is used
   * to change the visibility of the views it references all at once.
   */
  @NonNull
  public final Group groupMatchPairings;

  @NonNull
  public final ConstraintLayout groupOpening;

  @NonNull
  public final ConstraintLayout groupPriceCategory;

  @NonNull
  public final ConstraintLayout groupRow;

  @NonNull
  public final ConstraintLayout groupSeat;

  @NonNull
  public final ConstraintLayout groupVenue;

  @NonNull
  public final ImageView guestTeamLogo;

  @NonNull
  public final TextView guestTeamName;

  @NonNull
  public final ImageView homeTeamLogo;

  @NonNull
  public final TextView homeTeamName;

  @NonNull
  public final TextView kickoff;

  /**
   * The label fields are TextViews separate from the value TextView with the same stem, for
   * example labelRow and row, so setting text on one leaves the other unchanged.
   */
  @NonNull
  public final TextView labelAddress;

  @NonNull
  public final TextView labelBlock;

  @NonNull
  public final TextView labelDate;

  @NonNull
  public final TextView labelKickoff;

  @NonNull
  public final TextView labelOpening;

  @NonNull
  public final TextView labelPriceCategory;

  @NonNull
  public final TextView labelRow;

  @NonNull
  public final TextView labelSeat;

  /**
   * A Guideline is an invisible, zero-size ConstraintLayout anchor; it only positions the views
   * that are constrained to it.
   */
  @NonNull
  public final Guideline matchPairingsHcenter;

  @NonNull
  public final TextView noCode;

  @NonNull
  public final TextView noMatchInfo;

  @NonNull
  public final TextView opening;

  @NonNull
  public final TextView priceCategory;

  @NonNull
  public final ImageView qrcode;

  @NonNull
  public final TextView row;

  @NonNull
  public final TextView seat;

  /**
   * The separator fields are typed as plain View, so only View methods are available on them
   * without a cast.
   */
  @NonNull
  public final View separatorBlock;

  @NonNull
  public final View separatorDate;

  @NonNull
  public final View separatorKickoff;

  @NonNull
  public final View separatorOpening;

  @NonNull
  public final View separatorPriceCategory;

  @NonNull
  public final View separatorRow;

  @NonNull
  public final View separatorSeat;

  @NonNull
  public final TextView ticketCode;

  @NonNull
  public final TextView transferInfo;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null;
   * the constructor only stores references and looks nothing up.
   */
  private PageTicketBinding(@NonNull LinearLayout rootView, @NonNull TextView address,
      @NonNull TextView block, @NonNull TextView buttonShowCode,
      @NonNull ImageView competitionBanner, @NonNull TextView competitionBannerText,
      @NonNull ImageView competitionLogo, @NonNull TextView date,
      @NonNull TextView dateNotConfirmed, @NonNull ConstraintLayout groupBlock,
      @NonNull ConstraintLayout groupKickoff, @NonNull Group groupMatchPairings,
      @NonNull ConstraintLayout groupOpening, @NonNull ConstraintLayout groupPriceCategory,
      @NonNull ConstraintLayout groupRow, @NonNull ConstraintLayout groupSeat,
      @NonNull ConstraintLayout groupVenue, @NonNull ImageView guestTeamLogo,
      @NonNull TextView guestTeamName, @NonNull ImageView homeTeamLogo,
      @NonNull TextView homeTeamName, @NonNull TextView kickoff, @NonNull TextView labelAddress,
      @NonNull TextView labelBlock, @NonNull TextView labelDate, @NonNull TextView labelKickoff,
      @NonNull TextView labelOpening, @NonNull TextView labelPriceCategory, @NonNull TextView labelRow,
      @NonNull TextView labelSeat, @NonNull Guideline matchPairingsHcenter, @NonNull TextView noCode,
      @NonNull TextView noMatchInfo, @NonNull TextView opening, @NonNull TextView priceCategory,
      @NonNull ImageView qrcode, @NonNull TextView row, @NonNull TextView seat,
      @NonNull View separatorBlock, @NonNull View separatorDate, @NonNull View separatorKickoff,
      @NonNull View separatorOpening, @NonNull View separatorPriceCategory,
      @NonNull View separatorRow, @NonNull View separatorSeat, @NonNull TextView ticketCode,
      @NonNull TextView transferInfo) {
    this.rootView = rootView;
    this.address = address;
    this.block = block;
    this.buttonShowCode = buttonShowCode;
    this.competitionBanner = competitionBanner;
    this.competitionBannerText = competitionBannerText;
    this.competitionLogo = competitionLogo;
    this.date = date;
    this.dateNotConfirmed = dateNotConfirmed;
    this.groupBlock = groupBlock;
    this.groupKickoff = groupKickoff;
    this.groupMatchPairings = groupMatchPairings;
    this.groupOpening = groupOpening;
    this.groupPriceCategory = groupPriceCategory;
    this.groupRow = groupRow;
    this.groupSeat = groupSeat;
    this.groupVenue = groupVenue;
    this.guestTeamLogo = guestTeamLogo;
    this.guestTeamName = guestTeamName;
    this.homeTeamLogo = homeTeamLogo;
    this.homeTeamName = homeTeamName;
    this.kickoff = kickoff;
    this.labelAddress = labelAddress;
    this.labelBlock = labelBlock;
    this.labelDate = labelDate;
    this.labelKickoff = labelKickoff;
    this.labelOpening = labelOpening;
    this.labelPriceCategory = labelPriceCategory;
    this.labelRow = labelRow;
    this.labelSeat = labelSeat;
    this.matchPairingsHcenter = matchPairingsHcenter;
    this.noCode = noCode;
    this.noMatchInfo = noMatchInfo;
    this.opening = opening;
    this.priceCategory = priceCategory;
    this.qrcode = qrcode;
    this.row = row;
    this.seat = seat;
    this.separatorBlock = separatorBlock;
    this.separatorDate = separatorDate;
    this.separatorKickoff = separatorKickoff;
    this.separatorOpening = separatorOpening;
    this.separatorPriceCategory = separatorPriceCategory;
    this.separatorRow = separatorRow;
    this.separatorSeat = separatorSeat;
    this.ticketCode = ticketCode;
    this.transferInfo = transferInfo;
  }

  /**
   * Returns the exact view object that bind received, typed as LinearLayout; this is the view to
   * place in a hierarchy.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, LayoutInflater does not turn the layout_ attributes of the layout's root into
   * LayoutParams, and nothing is attached, so the caller must add getRoot to a hierarchy itself.
   */
  @NonNull
  public static PageTicketBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageTicketBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that inflate returns the layout's own root rather than
    // parent; a non-null parent is still used to build the root's LayoutParams.
    View root = inflater.inflate(R.layout.page_ticket, parent, false);
    // Adding happens before bind runs, so if an id is missing the exception is thrown after the
    // view is already a child of parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Returns a binding only if every required id resolves; otherwise it throws a
   * NullPointerException whose message names the first missing id.
   */
  @NonNull
  public static PageTicketBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the id whose
    // lookup failed, for use in the error message below.
    int id;
    // The labeled block serves as a forward jump: any failed lookup breaks out to the error path
    // after the block, and the only normal exit is the return at its end.
    missingId: {
      id = R.id.address;
      // findChildViewById returns null when no matching view is found; its generic result is
      // checked against TextView on assignment, so a view of another class with this id throws
      // ClassCastException here instead of being skipped.
      TextView address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      // Lookups run in the alphabetical order of the field names. If both R.id.block and R.id.seat
      // are absent, the break here leaves id equal to R.id.block, and the message names block, not
      // seat.
      id = R.id.block;
      TextView block = ViewBindings.findChildViewById(rootView, id);
      if (block == null) {
        break missingId;
      }

      id = R.id.button_show_code;
      TextView buttonShowCode = ViewBindings.findChildViewById(rootView, id);
      if (buttonShowCode == null) {
        break missingId;
      }

      id = R.id.competition_banner;
      ImageView competitionBanner = ViewBindings.findChildViewById(rootView, id);
      if (competitionBanner == null) {
        break missingId;
      }

      id = R.id.competition_banner_text;
      TextView competitionBannerText = ViewBindings.findChildViewById(rootView, id);
      if (competitionBannerText == null) {
        break missingId;
      }

      id = R.id.competition_logo;
      ImageView competitionLogo = ViewBindings.findChildViewById(rootView, id);
      if (competitionLogo == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.date_not_confirmed;
      TextView dateNotConfirmed = ViewBindings.findChildViewById(rootView, id);
      if (dateNotConfirmed == null) {
        break missingId;
      }

      id = R.id.group_block;
      ConstraintLayout groupBlock = ViewBindings.findChildViewById(rootView, id);
      if (groupBlock == null) {
        break missingId;
      }

      id = R.id.group_kickoff;
      ConstraintLayout groupKickoff = ViewBindings.findChildViewById(rootView, id);
      if (groupKickoff == null) {
        break missingId;
      }

      id = R.id.group_match_pairings;
      // The variable is typed as Group, so this id must belong to a ConstraintLayout Group helper,
      // not to one of the ConstraintLayout containers looked up around it.
      Group groupMatchPairings = ViewBindings.findChildViewById(rootView, id);
      if (groupMatchPairings == null) {
        break missingId;
      }

      id = R.id.group_opening;
      ConstraintLayout groupOpening = ViewBindings.findChildViewById(rootView, id);
      if (groupOpening == null) {
        break missingId;
      }

      id = R.id.group_price_category;
      ConstraintLayout groupPriceCategory = ViewBindings.findChildViewById(rootView, id);
      if (groupPriceCategory == null) {
        break missingId;
      }

      id = R.id.group_row;
      ConstraintLayout groupRow = ViewBindings.findChildViewById(rootView, id);
      if (groupRow == null) {
        break missingId;
      }

      id = R.id.group_seat;
      ConstraintLayout groupSeat = ViewBindings.findChildViewById(rootView, id);
      if (groupSeat == null) {
        break missingId;
      }

      id = R.id.group_venue;
      ConstraintLayout groupVenue = ViewBindings.findChildViewById(rootView, id);
      if (groupVenue == null) {
        break missingId;
      }

      id = R.id.guest_team_logo;
      ImageView guestTeamLogo = ViewBindings.findChildViewById(rootView, id);
      if (guestTeamLogo == null) {
        break missingId;
      }

      id = R.id.guest_team_name;
      TextView guestTeamName = ViewBindings.findChildViewById(rootView, id);
      if (guestTeamName == null) {
        break missingId;
      }

      id = R.id.home_team_logo;
      ImageView homeTeamLogo = ViewBindings.findChildViewById(rootView, id);
      if (homeTeamLogo == null) {
        break missingId;
      }

      id = R.id.home_team_name;
      TextView homeTeamName = ViewBindings.findChildViewById(rootView, id);
      if (homeTeamName == null) {
        break missingId;
      }

      id = R.id.kickoff;
      TextView kickoff = ViewBindings.findChildViewById(rootView, id);
      if (kickoff == null) {
        break missingId;
      }

      id = R.id.label_address;
      TextView labelAddress = ViewBindings.findChildViewById(rootView, id);
      if (labelAddress == null) {
        break missingId;
      }

      id = R.id.label_block;
      TextView labelBlock = ViewBindings.findChildViewById(rootView, id);
      if (labelBlock == null) {
        break missingId;
      }

      id = R.id.label_date;
      TextView labelDate = ViewBindings.findChildViewById(rootView, id);
      if (labelDate == null) {
        break missingId;
      }

      id = R.id.label_kickoff;
      TextView labelKickoff = ViewBindings.findChildViewById(rootView, id);
      if (labelKickoff == null) {
        break missingId;
      }

      id = R.id.label_opening;
      TextView labelOpening = ViewBindings.findChildViewById(rootView, id);
      if (labelOpening == null) {
        break missingId;
      }

      id = R.id.label_price_category;
      TextView labelPriceCategory = ViewBindings.findChildViewById(rootView, id);
      if (labelPriceCategory == null) {
        break missingId;
      }

      id = R.id.label_row;
      TextView labelRow = ViewBindings.findChildViewById(rootView, id);
      if (labelRow == null) {
        break missingId;
      }

      id = R.id.label_seat;
      TextView labelSeat = ViewBindings.findChildViewById(rootView, id);
      if (labelSeat == null) {
        break missingId;
      }

      id = R.id.match_pairings_hcenter;
      // A Guideline draws nothing but still has to exist under the root; without it, binding fails
      // like any other missing view.
      Guideline matchPairingsHcenter = ViewBindings.findChildViewById(rootView, id);
      if (matchPairingsHcenter == null) {
        break missingId;
      }

      id = R.id.no_code;
      TextView noCode = ViewBindings.findChildViewById(rootView, id);
      if (noCode == null) {
        break missingId;
      }

      id = R.id.no_match_info;
      TextView noMatchInfo = ViewBindings.findChildViewById(rootView, id);
      if (noMatchInfo == null) {
        break missingId;
      }

      id = R.id.opening;
      TextView opening = ViewBindings.findChildViewById(rootView, id);
      if (opening == null) {
        break missingId;
      }

      id = R.id.price_category;
      TextView priceCategory = ViewBindings.findChildViewById(rootView, id);
      if (priceCategory == null) {
        break missingId;
      }

      id = R.id.qrcode;
      ImageView qrcode = ViewBindings.findChildViewById(rootView, id);
      if (qrcode == null) {
        break missingId;
      }

      id = R.id.row;
      TextView row = ViewBindings.findChildViewById(rootView, id);
      if (row == null) {
        break missingId;
      }

      id = R.id.seat;
      TextView seat = ViewBindings.findChildViewById(rootView, id);
      if (seat == null) {
        break missingId;
      }

      id = R.id.separator_block;
      // Typed as View, so any view class carrying this id passes; only a missing id stops binding
      // here.
      View separatorBlock = ViewBindings.findChildViewById(rootView, id);
      if (separatorBlock == null) {
        break missingId;
      }

      id = R.id.separator_date;
      View separatorDate = ViewBindings.findChildViewById(rootView, id);
      if (separatorDate == null) {
        break missingId;
      }

      id = R.id.separator_kickoff;
      View separatorKickoff = ViewBindings.findChildViewById(rootView, id);
      if (separatorKickoff == null) {
        break missingId;
      }

      id = R.id.separator_opening;
      View separatorOpening = ViewBindings.findChildViewById(rootView, id);
      if (separatorOpening == null) {
        break missingId;
      }

      id = R.id.separator_price_category;
      View separatorPriceCategory = ViewBindings.findChildViewById(rootView, id);
      if (separatorPriceCategory == null) {
        break missingId;
      }

      id = R.id.separator_row;
      View separatorRow = ViewBindings.findChildViewById(rootView, id);
      if (separatorRow == null) {
        break missingId;
      }

      id = R.id.separator_seat;
      View separatorSeat = ViewBindings.findChildViewById(rootView, id);
      if (separatorSeat == null) {
        break missingId;
      }

      // This id constant uses camel case while the others use underscores; the lookup matches the
      // exact constant, so renaming the id in the layout means changing it here too.
      id = R.id.ticketCode;
      TextView ticketCode = ViewBindings.findChildViewById(rootView, id);
      if (ticketCode == null) {
        break missingId;
      }

      id = R.id.transfer_info;
      TextView transferInfo = ViewBindings.findChildViewById(rootView, id);
      if (transferInfo == null) {
        break missingId;
      }

      // Reached only when all 46 lookups have succeeded; the cast still throws ClassCastException
      // if the root itself is not a LinearLayout.
      return new PageTicketBinding((LinearLayout) rootView, address, block, buttonShowCode,
          competitionBanner, competitionBannerText, competitionLogo, date, dateNotConfirmed,
          groupBlock, groupKickoff, groupMatchPairings, groupOpening, groupPriceCategory, groupRow,
          groupSeat, groupVenue, guestTeamLogo, guestTeamName, homeTeamLogo, homeTeamName, kickoff,
          labelAddress, labelBlock, labelDate, labelKickoff, labelOpening, labelPriceCategory,
          labelRow, labelSeat, matchPairingsHcenter, noCode, noMatchInfo, opening, priceCategory,
          qrcode, row, seat, separatorBlock, separatorDate, separatorKickoff, separatorOpening,
          separatorPriceCategory, separatorRow, separatorSeat, ticketCode, transferInfo);
    }
    // id holds the constant from the lookup that broke out, so getResourceName returns its full
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
