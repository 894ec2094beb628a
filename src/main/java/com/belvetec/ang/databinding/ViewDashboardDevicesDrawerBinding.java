/*
 * Binds the view_dashboard_devices_drawer layout, rooted at a LinearLayout, to five child views: a
 * close TextView, an empty-state LinearLayout, and three TextViews for title, subtitle and note.
 * inflate builds the tree and passes its root to bind. bind looks up the IDs in a fixed order and
 * either returns a binding with every field set or throws NullPointerException naming the first ID
 * not found.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class ViewDashboardDevicesDrawerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnDevicesDrawerClose;

  @NonNull
  public final LinearLayout layoutDevicesEmpty;

  @NonNull
  public final TextView tvDevicesDrawerSubtitle;

  @NonNull
  public final TextView tvDevicesDrawerTitle;

  @NonNull
  public final TextView tvDevicesEmptyNote;

  private ViewDashboardDevicesDrawerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnDevicesDrawerClose, @NonNull LinearLayout layoutDevicesEmpty,
      @NonNull TextView tvDevicesDrawerSubtitle, @NonNull TextView tvDevicesDrawerTitle,
      @NonNull TextView tvDevicesEmptyNote) {
    this.rootView = rootView;
    this.btnDevicesDrawerClose = btnDevicesDrawerClose;
    this.layoutDevicesEmpty = layoutDevicesEmpty;
    this.tvDevicesDrawerSubtitle = tvDevicesDrawerSubtitle;
    this.tvDevicesDrawerTitle = tvDevicesDrawerTitle;
    this.tvDevicesEmptyNote = tvDevicesEmptyNote;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewDashboardDevicesDrawerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewDashboardDevicesDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation; when attachToParent is true, the addView below does it, so
    // parent must then be non-null. Passing parent still lets the root's layout params be built
    // from it.
    View root = inflater.inflate(R.layout.view_dashboard_devices_drawer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewDashboardDevicesDrawerBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup, so the value left at a break is the first missing ID. For
    // example, if btn_devices_drawer_close exists but layout_devices_empty does not, the message
    // names layout_devices_empty.
    missingId: {
      id = R.id.btn_devices_drawer_close;
      TextView btnDevicesDrawerClose = ViewBindings.findChildViewById(rootView, id);
      if (btnDevicesDrawerClose == null) {
        break missingId;
      }

      id = R.id.layout_devices_empty;
      LinearLayout layoutDevicesEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutDevicesEmpty == null) {
        break missingId;
      }

      id = R.id.tv_devices_drawer_subtitle;
      TextView tvDevicesDrawerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDevicesDrawerSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_devices_drawer_title;
      TextView tvDevicesDrawerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDevicesDrawerTitle == null) {
        break missingId;
      }

      id = R.id.tv_devices_empty_note;
      TextView tvDevicesEmptyNote = ViewBindings.findChildViewById(rootView, id);
      if (tvDevicesEmptyNote == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all five lookups, so a wrong root class shows
      // up as ClassCastException rather than a missing-ID error.
      return new ViewDashboardDevicesDrawerBinding((LinearLayout) rootView, btnDevicesDrawerClose,
          layoutDevicesEmpty, tvDevicesDrawerSubtitle, tvDevicesDrawerTitle, tvDevicesEmptyNote);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
