/*
 * Binds one row of the dashboard config list: a name, a description, a ping text and a progress
 * bar under a LinearLayout root. Inflate creates the row, and bind resolves the children by id,
 * throwing with the name of the first absent one.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class ItemDashboardConfigBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar progressPing;

  /**
   * Not a separate child: bind fills it by casting the root, so it is the same object that getRoot
   * returns.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvPing;

  private ItemDashboardConfigBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar progressPing, @NonNull LinearLayout root,
      @NonNull TextView tvDescription, @NonNull TextView tvName, @NonNull TextView tvPing) {
    this.rootView = rootView;
    this.progressPing = progressPing;
    this.root = root;
    this.tvDescription = tvDescription;
    this.tvName = tvName;
    this.tvPing = tvPing;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDashboardConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDashboardConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but without attaching gives the row the parent's layout params,
    // the usual way for a list item, while keeping the row as the returned root.
    View root = inflater.inflate(R.layout.item_dashboard_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDashboardConfigBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.progress_ping;
      ProgressBar progressPing = ViewBindings.findChildViewById(rootView, id);
      if (progressPing == null) {
        break missingId;
      }

      // The cast runs after only the progress bar lookup, so a root that is not a LinearLayout
      // raises ClassCastException here before the three text views are checked.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.tv_description;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_ping;
      TextView tvPing = ViewBindings.findChildViewById(rootView, id);
      if (tvPing == null) {
        break missingId;
      }

      return new ItemDashboardConfigBinding((LinearLayout) rootView, progressPing, root,
          tvDescription, tvName, tvPing);
    }
    // Reached with id set to whichever of the four lookups returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
