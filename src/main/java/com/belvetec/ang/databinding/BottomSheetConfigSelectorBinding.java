/*
 * Binds the config selector sheet layout: two tappable text views, two progress bars and a list,
 * all under a LinearLayout root. Inflate creates the layout and forwards it to bind. Bind resolves
 * the five children in a fixed order and builds the object only when all of them exist; otherwise
 * it throws with the name of the first absent id.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class BottomSheetConfigSelectorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The lookup result is cast to the declared type at this assignment, so a view with this id that
   * is not a TextView makes bind fail with ClassCastException.
   */
  @NonNull
  public final TextView btnPingConfigs;

  @NonNull
  public final TextView btnRefreshConfigs;

  @NonNull
  public final ProgressBar progressPingConfigs;

  @NonNull
  public final ProgressBar progressRefreshConfigs;

  @NonNull
  public final RecyclerView recyclerConfigs;

  private BottomSheetConfigSelectorBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnPingConfigs, @NonNull TextView btnRefreshConfigs,
      @NonNull ProgressBar progressPingConfigs, @NonNull ProgressBar progressRefreshConfigs,
      @NonNull RecyclerView recyclerConfigs) {
    this.rootView = rootView;
    this.btnPingConfigs = btnPingConfigs;
    this.btnRefreshConfigs = btnRefreshConfigs;
    this.progressPingConfigs = progressPingConfigs;
    this.progressRefreshConfigs = progressRefreshConfigs;
    this.recyclerConfigs = recyclerConfigs;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetConfigSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root has no layout params from one and is attached nowhere
    // until the caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetConfigSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bottom_sheet_config_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetConfigSelectorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets any failed lookup jump straight to the throw below, with id still set
    // to that lookup's id. For example, if only progress_refresh_configs is absent, the first
    // three lookups succeed and the message names that id.
    missingId: {
      id = R.id.btn_ping_configs;
      TextView btnPingConfigs = ViewBindings.findChildViewById(rootView, id);
      if (btnPingConfigs == null) {
        break missingId;
      }

      id = R.id.btn_refresh_configs;
      TextView btnRefreshConfigs = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshConfigs == null) {
        break missingId;
      }

      id = R.id.progress_ping_configs;
      ProgressBar progressPingConfigs = ViewBindings.findChildViewById(rootView, id);
      if (progressPingConfigs == null) {
        break missingId;
      }

      id = R.id.progress_refresh_configs;
      ProgressBar progressRefreshConfigs = ViewBindings.findChildViewById(rootView, id);
      if (progressRefreshConfigs == null) {
        break missingId;
      }

      id = R.id.recycler_configs;
      RecyclerView recyclerConfigs = ViewBindings.findChildViewById(rootView, id);
      if (recyclerConfigs == null) {
        break missingId;
      }

      // The root is cast after all lookups, so the missing-id check comes before any
      // ClassCastException from a root that is not a LinearLayout.
      return new BottomSheetConfigSelectorBinding((LinearLayout) rootView, btnPingConfigs,
          btnRefreshConfigs, progressPingConfigs, progressRefreshConfigs, recyclerConfigs);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
