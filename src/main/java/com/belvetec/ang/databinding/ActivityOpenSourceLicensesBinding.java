/*
 * Gives typed access to the back button and the web view of the licenses screen layout, whose top
 * element must be a FrameLayout. Inflate builds the layout and passes it to bind, which finds both
 * children by id and throws with the name of the first one missing.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class ActivityOpenSourceLicensesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnLicensesBack;

  @NonNull
  public final WebView webLicenses;

  private ActivityOpenSourceLicensesBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnLicensesBack, @NonNull WebView webLicenses) {
    this.rootView = rootView;
    this.btnLicensesBack = btnLicensesBack;
    this.webLicenses = webLicenses;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOpenSourceLicensesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOpenSourceLicensesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When a parent is given, it only shapes the root's layout params here. Attaching is left to
    // the addView call, so the root, not the parent, goes on to bind.
    View root = inflater.inflate(R.layout.activity_open_source_licenses, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOpenSourceLicensesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so after a break it names the child that was not found. The
    // button is checked before the web view.
    missingId: {
      id = R.id.btn_licenses_back;
      ImageButton btnLicensesBack = ViewBindings.findChildViewById(rootView, id);
      if (btnLicensesBack == null) {
        break missingId;
      }

      id = R.id.web_licenses;
      WebView webLicenses = ViewBindings.findChildViewById(rootView, id);
      if (webLicenses == null) {
        break missingId;
      }

      // The root cast happens last, so a missing child is reported before a wrongly typed root can
      // raise ClassCastException.
      return new ActivityOpenSourceLicensesBinding((FrameLayout) rootView, btnLicensesBack,
          webLicenses);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
