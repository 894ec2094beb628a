/*
 * Binds the view_dashboard_balance_drawer layout, rooted at a FrameLayout, to twenty-one typed
 * child fields. They cover the close, tariff and whitelist buttons, the status, term and whitelist
 * text, two ContentProgressLayout containers and two plain progress-fill views. inflate creates
 * the tree and delegates to bind. bind resolves every ID in a fixed order and either builds the
 * binding or throws NullPointerException naming the first ID it could not find. The fields are
 * final and set once, in the constructor.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;
import com.belvetec.ang.ui.ContentProgressLayout;

public final class ViewDashboardBalanceDrawerBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; the public fields hold descendants of this
   * view, not the view itself.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnBalanceDrawerClose;

  @NonNull
  public final FrameLayout btnTariff12m;

  @NonNull
  public final FrameLayout btnTariff1m;

  @NonNull
  public final FrameLayout btnTariff3m;

  /**
   * Typed as TextView while the other tariff buttons are FrameLayouts. If the layout gives this ID
   * another view class, the assignment in bind raises ClassCastException.
   */
  @NonNull
  public final TextView btnTariff6m;

  @NonNull
  public final FrameLayout btnTariffForever;

  @NonNull
  public final LinearLayout btnWhitelist100gb;

  @NonNull
  public final LinearLayout btnWhitelist10gb;

  @NonNull
  public final LinearLayout btnWhitelist50gb;

  @NonNull
  public final TextView btnWhitelistOpenBot;

  @NonNull
  public final ImageView ivTariffStatusIcon;

  /**
   * Typed as TextView, so bind needs the view with this ID to be a TextView or a subclass of it.
   */
  @NonNull
  public final TextView ivTariffSummaryTitle;

  @NonNull
  public final ContentProgressLayout layoutTariffTermProgress;

  @NonNull
  public final ContentProgressLayout layoutTariffWhitelistProgress;

  @NonNull
  public final TextView tvTariffStatusValue;

  @NonNull
  public final TextView tvTariffTermLabel;

  @NonNull
  public final TextView tvTariffTermValue;

  @NonNull
  public final TextView tvTariffWhitelistLabel;

  @NonNull
  public final TextView tvTariffWhitelistValue;

  /**
   * Declared as plain View, so any view class with this ID satisfies bind; only its presence is
   * checked.
   */
  @NonNull
  public final View viewTariffTermProgressFill;

  @NonNull
  public final View viewTariffWhitelistProgressFill;

  /**
   * Private, so instances come only from bind, which passes every argument after finding it.
   */
  private ViewDashboardBalanceDrawerBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnBalanceDrawerClose, @NonNull FrameLayout btnTariff12m,
      @NonNull FrameLayout btnTariff1m, @NonNull FrameLayout btnTariff3m,
      @NonNull TextView btnTariff6m, @NonNull FrameLayout btnTariffForever,
      @NonNull LinearLayout btnWhitelist100gb, @NonNull LinearLayout btnWhitelist10gb,
      @NonNull LinearLayout btnWhitelist50gb, @NonNull TextView btnWhitelistOpenBot,
      @NonNull ImageView ivTariffStatusIcon, @NonNull TextView ivTariffSummaryTitle,
      @NonNull ContentProgressLayout layoutTariffTermProgress,
      @NonNull ContentProgressLayout layoutTariffWhitelistProgress,
      @NonNull TextView tvTariffStatusValue, @NonNull TextView tvTariffTermLabel,
      @NonNull TextView tvTariffTermValue, @NonNull TextView tvTariffWhitelistLabel,
      @NonNull TextView tvTariffWhitelistValue, @NonNull View viewTariffTermProgressFill,
      @NonNull View viewTariffWhitelistProgressFill) {
    this.rootView = rootView;
    this.btnBalanceDrawerClose = btnBalanceDrawerClose;
    this.btnTariff12m = btnTariff12m;
    this.btnTariff1m = btnTariff1m;
    this.btnTariff3m = btnTariff3m;
    this.btnTariff6m = btnTariff6m;
    this.btnTariffForever = btnTariffForever;
    this.btnWhitelist100gb = btnWhitelist100gb;
    this.btnWhitelist10gb = btnWhitelist10gb;
    this.btnWhitelist50gb = btnWhitelist50gb;
    this.btnWhitelistOpenBot = btnWhitelistOpenBot;
    this.ivTariffStatusIcon = ivTariffStatusIcon;
    this.ivTariffSummaryTitle = ivTariffSummaryTitle;
    this.layoutTariffTermProgress = layoutTariffTermProgress;
    this.layoutTariffWhitelistProgress = layoutTariffWhitelistProgress;
    this.tvTariffStatusValue = tvTariffStatusValue;
    this.tvTariffTermLabel = tvTariffTermLabel;
    this.tvTariffTermValue = tvTariffTermValue;
    this.tvTariffWhitelistLabel = tvTariffWhitelistLabel;
    this.tvTariffWhitelistValue = tvTariffWhitelistValue;
    this.viewTariffTermProgressFill = viewTariffTermProgressFill;
    this.viewTariffWhitelistProgressFill = viewTariffWhitelistProgressFill;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewDashboardBalanceDrawerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_ attributes are not turned into layout params;
    // the caller must size the view when it adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewDashboardBalanceDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that the returned view is the inflated root, not the parent,
    // and that root is what bind must receive. The addView below then does the attaching, which
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.view_dashboard_balance_drawer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if it throws, the root has already been added to parent.
    return bind(root);
  }

  @NonNull
  public static ViewDashboardBalanceDrawerBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: every lookup assigns id first and breaks out on null, so after the block id
    // names the first missing view in declaration order. For example, if btn_balance_drawer_close
    // is found but btn_tariff_12m is not, the break leaves id at R.id.btn_tariff_12m. The message
    // then ends with a name of the form package:id/btn_tariff_12m.
    missingId: {
      id = R.id.btn_balance_drawer_close;
      // findChildViewById searches the children of rootView, not rootView itself, and returns null
      // when rootView is not a ViewGroup. Such a root therefore fails on this first ID.
      TextView btnBalanceDrawerClose = ViewBindings.findChildViewById(rootView, id);
      if (btnBalanceDrawerClose == null) {
        break missingId;
      }

      id = R.id.btn_tariff_12m;
      FrameLayout btnTariff12m = ViewBindings.findChildViewById(rootView, id);
      if (btnTariff12m == null) {
        break missingId;
      }

      id = R.id.btn_tariff_1m;
      FrameLayout btnTariff1m = ViewBindings.findChildViewById(rootView, id);
      if (btnTariff1m == null) {
        break missingId;
      }

      id = R.id.btn_tariff_3m;
      FrameLayout btnTariff3m = ViewBindings.findChildViewById(rootView, id);
      if (btnTariff3m == null) {
        break missingId;
      }

      id = R.id.btn_tariff_6m;
      TextView btnTariff6m = ViewBindings.findChildViewById(rootView, id);
      if (btnTariff6m == null) {
        break missingId;
      }

      id = R.id.btn_tariff_forever;
      FrameLayout btnTariffForever = ViewBindings.findChildViewById(rootView, id);
      if (btnTariffForever == null) {
        break missingId;
      }

      id = R.id.btn_whitelist_100gb;
      LinearLayout btnWhitelist100gb = ViewBindings.findChildViewById(rootView, id);
      if (btnWhitelist100gb == null) {
        break missingId;
      }

      id = R.id.btn_whitelist_10gb;
      LinearLayout btnWhitelist10gb = ViewBindings.findChildViewById(rootView, id);
      if (btnWhitelist10gb == null) {
        break missingId;
      }

      id = R.id.btn_whitelist_50gb;
      LinearLayout btnWhitelist50gb = ViewBindings.findChildViewById(rootView, id);
      if (btnWhitelist50gb == null) {
        break missingId;
      }

      id = R.id.btn_whitelist_open_bot;
      TextView btnWhitelistOpenBot = ViewBindings.findChildViewById(rootView, id);
      if (btnWhitelistOpenBot == null) {
        break missingId;
      }

      id = R.id.iv_tariff_status_icon;
      ImageView ivTariffStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivTariffStatusIcon == null) {
        break missingId;
      }

      id = R.id.iv_tariff_summary_title;
      TextView ivTariffSummaryTitle = ViewBindings.findChildViewById(rootView, id);
      if (ivTariffSummaryTitle == null) {
        break missingId;
      }

      id = R.id.layout_tariff_term_progress;
      // The found view is cast to ContentProgressLayout on assignment. A layout that uses a
      // different class for this ID fails with ClassCastException, not the missing-ID error.
      ContentProgressLayout layoutTariffTermProgress = ViewBindings.findChildViewById(rootView, id);
      if (layoutTariffTermProgress == null) {
        break missingId;
      }

      id = R.id.layout_tariff_whitelist_progress;
      ContentProgressLayout layoutTariffWhitelistProgress = ViewBindings.findChildViewById(rootView, id);
      if (layoutTariffWhitelistProgress == null) {
        break missingId;
      }

      id = R.id.tv_tariff_status_value;
      TextView tvTariffStatusValue = ViewBindings.findChildViewById(rootView, id);
      if (tvTariffStatusValue == null) {
        break missingId;
      }

      id = R.id.tv_tariff_term_label;
      TextView tvTariffTermLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvTariffTermLabel == null) {
        break missingId;
      }

      id = R.id.tv_tariff_term_value;
      TextView tvTariffTermValue = ViewBindings.findChildViewById(rootView, id);
      if (tvTariffTermValue == null) {
        break missingId;
      }

      id = R.id.tv_tariff_whitelist_label;
      TextView tvTariffWhitelistLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvTariffWhitelistLabel == null) {
        break missingId;
      }

      id = R.id.tv_tariff_whitelist_value;
      TextView tvTariffWhitelistValue = ViewBindings.findChildViewById(rootView, id);
      if (tvTariffWhitelistValue == null) {
        break missingId;
      }

      id = R.id.view_tariff_term_progress_fill;
      View viewTariffTermProgressFill = ViewBindings.findChildViewById(rootView, id);
      if (viewTariffTermProgressFill == null) {
        break missingId;
      }

      id = R.id.view_tariff_whitelist_progress_fill;
      // This is the last lookup; reaching the return below means all twenty-one IDs were found.
      View viewTariffWhitelistProgressFill = ViewBindings.findChildViewById(rootView, id);
      if (viewTariffWhitelistProgressFill == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only here, after every child lookup, so a root of another
      // class raises ClassCastException.
      return new ViewDashboardBalanceDrawerBinding((FrameLayout) rootView, btnBalanceDrawerClose,
          btnTariff12m, btnTariff1m, btnTariff3m, btnTariff6m, btnTariffForever, btnWhitelist100gb,
          btnWhitelist10gb, btnWhitelist50gb, btnWhitelistOpenBot, ivTariffStatusIcon,
          ivTariffSummaryTitle, layoutTariffTermProgress, layoutTariffWhitelistProgress,
          tvTariffStatusValue, tvTariffTermLabel, tvTariffTermValue, tvTariffWhitelistLabel,
          tvTariffWhitelistValue, viewTariffTermProgressFill, viewTariffWhitelistProgressFill);
    }
    // Reached only through a break. getResourceName turns the numeric id back into its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
