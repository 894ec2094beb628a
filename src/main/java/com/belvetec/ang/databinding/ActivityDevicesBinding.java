/*
 * Holds typed references to the views of the devices screen layout: a toolbar, a list, an
 * empty-state card and four text labels. Inflate builds that layout and hands it to bind, and bind
 * can also be called directly on a view tree already built from the same layout. Bind resolves
 * every required child before it constructs the object. A returned instance therefore has no null
 * field, and a missing child ends in an exception that names it.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class ActivityDevicesBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final LinearLayout cardDevicesEmpty;

  @NonNull
  public final RecyclerView recyclerDevices;

  /**
   * Bind fills this by casting the root, not by an id lookup, so it is the same object that
   * getRoot returns.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefreshDevices;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvDevicesCacheNote;

  @NonNull
  public final TextView tvDevicesEmptyNote;

  @NonNull
  public final TextView tvDevicesSubtitle;

  @NonNull
  public final TextView tvDevicesTitle;

  private ActivityDevicesBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull LinearLayout cardDevicesEmpty, @NonNull RecyclerView recyclerDevices,
      @NonNull SwipeRefreshLayout swipeRefreshDevices, @NonNull Toolbar toolbar,
      @NonNull TextView tvDevicesCacheNote, @NonNull TextView tvDevicesEmptyNote,
      @NonNull TextView tvDevicesSubtitle, @NonNull TextView tvDevicesTitle) {
    this.rootView = rootView;
    this.cardDevicesEmpty = cardDevicesEmpty;
    this.recyclerDevices = recyclerDevices;
    this.swipeRefreshDevices = swipeRefreshDevices;
    this.toolbar = toolbar;
    this.tvDevicesCacheNote = tvDevicesCacheNote;
    this.tvDevicesEmptyNote = tvDevicesEmptyNote;
    this.tvDevicesSubtitle = tvDevicesSubtitle;
    this.tvDevicesTitle = tvDevicesTitle;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDevicesBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from one and stays unattached until the
    // caller places it, for example as an activity's content view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDevicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false means the parent is used only to build layout params. The addView call below
    // does the attaching, so this method keeps the root rather than the parent that inflate
    // returns when it attaches.
    View root = inflater.inflate(R.layout.activity_devices, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDevicesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id before the lookup, so a break leaves id holding the view that was
    // absent. If several are absent, the first in this order is the one reported.
    missingId: {
      id = R.id.card_devices_empty;
      LinearLayout cardDevicesEmpty = ViewBindings.findChildViewById(rootView, id);
      if (cardDevicesEmpty == null) {
        break missingId;
      }

      id = R.id.recycler_devices;
      RecyclerView recyclerDevices = ViewBindings.findChildViewById(rootView, id);
      if (recyclerDevices == null) {
        break missingId;
      }

      // This runs after the first two lookups, so a root of the wrong type fails here with
      // ClassCastException only when those two children were found.
      SwipeRefreshLayout swipeRefreshDevices = (SwipeRefreshLayout) rootView;

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_devices_cache_note;
      TextView tvDevicesCacheNote = ViewBindings.findChildViewById(rootView, id);
      if (tvDevicesCacheNote == null) {
        break missingId;
      }

      id = R.id.tv_devices_empty_note;
      TextView tvDevicesEmptyNote = ViewBindings.findChildViewById(rootView, id);
      if (tvDevicesEmptyNote == null) {
        break missingId;
      }

      id = R.id.tv_devices_subtitle;
      TextView tvDevicesSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDevicesSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_devices_title;
      TextView tvDevicesTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDevicesTitle == null) {
        break missingId;
      }

      return new ActivityDevicesBinding((SwipeRefreshLayout) rootView, cardDevicesEmpty,
          recyclerDevices, swipeRefreshDevices, toolbar, tvDevicesCacheNote, tvDevicesEmptyNote,
          tvDevicesSubtitle, tvDevicesTitle);
    }
    // getResourceName turns the numeric id into its package:id/name form for the message, for
    // example ending in id/toolbar when the third lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
