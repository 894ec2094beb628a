/*
 * Binds the item_language_option layout to typed fields. inflate builds the view tree and passes
 * its root to bind. bind finds four TextViews by ID and keeps them, with the LinearLayout root, in
 * final fields. Either entry point gives a binding whose fields are all non-null, or throws an
 * exception naming the first ID it could not find.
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

public final class ItemLanguageOptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvLanguageCheck;

  @NonNull
  public final TextView tvLanguageFlag;

  @NonNull
  public final TextView tvLanguageSubtitle;

  @NonNull
  public final TextView tvLanguageTitle;

  private ItemLanguageOptionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvLanguageCheck, @NonNull TextView tvLanguageFlag,
      @NonNull TextView tvLanguageSubtitle, @NonNull TextView tvLanguageTitle) {
    this.rootView = rootView;
    this.tvLanguageCheck = tvLanguageCheck;
    this.tvLanguageFlag = tvLanguageFlag;
    this.tvLanguageSubtitle = tvLanguageSubtitle;
    this.tvLanguageTitle = tvLanguageTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLanguageOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLanguageOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build the root's layout params, and attachToRoot is always false
    // here. Attaching is left to the next step, so parent must be non-null whenever attachToParent
    // is true, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.item_language_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLanguageOptionBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so a break leaves id on the first ID
    // missing in this order. A root that is not a ViewGroup has no children to search, so it fails
    // on tv_language_check.
    missingId: {
      id = R.id.tv_language_check;
      TextView tvLanguageCheck = ViewBindings.findChildViewById(rootView, id);
      if (tvLanguageCheck == null) {
        break missingId;
      }

      id = R.id.tv_language_flag;
      TextView tvLanguageFlag = ViewBindings.findChildViewById(rootView, id);
      if (tvLanguageFlag == null) {
        break missingId;
      }

      id = R.id.tv_language_subtitle;
      TextView tvLanguageSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLanguageSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_language_title;
      TextView tvLanguageTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLanguageTitle == null) {
        break missingId;
      }

      // The root is cast only after all four lookups succeed, so a root that is not a LinearLayout
      // raises ClassCastException rather than the missing-ID error.
      return new ItemLanguageOptionBinding((LinearLayout) rootView, tvLanguageCheck, tvLanguageFlag,
          tvLanguageSubtitle, tvLanguageTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
