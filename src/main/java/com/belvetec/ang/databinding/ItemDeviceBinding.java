/*
 * Holds typed references to the views of one device row: a delete action and five text labels
 * under a LinearLayout root. Inflate builds the row and passes it to bind, which finds the six
 * children in the order shown and builds the object only when none is missing. A missing child
 * ends in an exception naming its resource id, so no instance with a null field is returned.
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

public final class ItemDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * It is typed TextView, so whatever view carries this id in the layout must be a TextView or a
   * subclass of one.
   */
  @NonNull
  public final TextView btnDeleteDevice;

  @NonNull
  public final TextView tvDeviceCreated;

  @NonNull
  public final TextView tvDeviceCurrent;

  @NonNull
  public final TextView tvDeviceHwid;

  @NonNull
  public final TextView tvDevicePlatform;

  @NonNull
  public final TextView tvDeviceTitle;

  private ItemDeviceBinding(@NonNull LinearLayout rootView, @NonNull TextView btnDeleteDevice,
      @NonNull TextView tvDeviceCreated, @NonNull TextView tvDeviceCurrent,
      @NonNull TextView tvDeviceHwid, @NonNull TextView tvDevicePlatform,
      @NonNull TextView tvDeviceTitle) {
    this.rootView = rootView;
    this.btnDeleteDevice = btnDeleteDevice;
    this.tvDeviceCreated = tvDeviceCreated;
    this.tvDeviceCurrent = tvDeviceCurrent;
    this.tvDeviceHwid = tvDeviceHwid;
    this.tvDevicePlatform = tvDevicePlatform;
    this.tvDeviceTitle = tvDeviceTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment; the caller decides where the row goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params at this point. When attachToParent is true, addView
    // adds the row, and in either case the row itself goes to bind.
    View root = inflater.inflate(R.layout.item_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // After a break, id names the failed lookup. For example, with tv_device_hwid absent, the
    // first three lookups pass and the exception names tv_device_hwid.
    missingId: {
      id = R.id.btn_delete_device;
      TextView btnDeleteDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteDevice == null) {
        break missingId;
      }

      id = R.id.tv_device_created;
      TextView tvDeviceCreated = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceCreated == null) {
        break missingId;
      }

      id = R.id.tv_device_current;
      TextView tvDeviceCurrent = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceCurrent == null) {
        break missingId;
      }

      id = R.id.tv_device_hwid;
      TextView tvDeviceHwid = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceHwid == null) {
        break missingId;
      }

      id = R.id.tv_device_platform;
      TextView tvDevicePlatform = ViewBindings.findChildViewById(rootView, id);
      if (tvDevicePlatform == null) {
        break missingId;
      }

      id = R.id.tv_device_title;
      TextView tvDeviceTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceTitle == null) {
        break missingId;
      }

      // The root is cast only now, after all six lookups.
      return new ItemDeviceBinding((LinearLayout) rootView, btnDeleteDevice, tvDeviceCreated,
          tvDeviceCurrent, tvDeviceHwid, tvDevicePlatform, tvDeviceTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
