/*
 * Binds the view_dashboard_profile_drawer layout, rooted at a FrameLayout, to seventeen typed
 * child views. These are six button TextViews, the devices, language and tariffs items, an avatar
 * ImageView, and a language expand container. The rest are two language rows with their check
 * TextViews, plus handle and title text. inflate creates the tree and hands it to bind, which
 * resolves each ID in declaration order. The result is a binding whose final fields are all
 * non-null, or a NullPointerException naming the first absent ID.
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

public final class ViewDashboardProfileDrawerBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot; the public fields hold its descendants, since the
   * lookups never match the root itself.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnProfileContact;

  @NonNull
  public final TextView btnProfileDeleteAccount;

  @NonNull
  public final TextView btnProfileDiagnostics;

  @NonNull
  public final TextView btnProfileLegal;

  @NonNull
  public final TextView btnProfileLogout;

  @NonNull
  public final TextView btnProfileUpdate;

  /**
   * The two language rows, item_profile_devices and layout_language_expand are LinearLayouts,
   * while the other profile items are TextViews. Each declared type must match the layout's view
   * class for bind to succeed.
   */
  @NonNull
  public final LinearLayout itemLanguageEn;

  @NonNull
  public final LinearLayout itemLanguageRu;

  @NonNull
  public final LinearLayout itemProfileDevices;

  @NonNull
  public final TextView itemProfileLanguage;

  @NonNull
  public final TextView itemProfileTariffs;

  @NonNull
  public final ImageView ivProfileAvatar;

  @NonNull
  public final LinearLayout layoutLanguageExpand;

  @NonNull
  public final TextView tvLanguageEnCheck;

  @NonNull
  public final TextView tvLanguageRuCheck;

  @NonNull
  public final TextView tvProfileDrawerHandle;

  @NonNull
  public final TextView tvProfileDrawerTitle;

  /**
   * Only bind calls this, passing views it has already found.
   */
  private ViewDashboardProfileDrawerBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnProfileContact, @NonNull TextView btnProfileDeleteAccount,
      @NonNull TextView btnProfileDiagnostics, @NonNull TextView btnProfileLegal,
      @NonNull TextView btnProfileLogout, @NonNull TextView btnProfileUpdate,
      @NonNull LinearLayout itemLanguageEn, @NonNull LinearLayout itemLanguageRu,
      @NonNull LinearLayout itemProfileDevices, @NonNull TextView itemProfileLanguage,
      @NonNull TextView itemProfileTariffs, @NonNull ImageView ivProfileAvatar,
      @NonNull LinearLayout layoutLanguageExpand, @NonNull TextView tvLanguageEnCheck,
      @NonNull TextView tvLanguageRuCheck, @NonNull TextView tvProfileDrawerHandle,
      @NonNull TextView tvProfileDrawerTitle) {
    this.rootView = rootView;
    this.btnProfileContact = btnProfileContact;
    this.btnProfileDeleteAccount = btnProfileDeleteAccount;
    this.btnProfileDiagnostics = btnProfileDiagnostics;
    this.btnProfileLegal = btnProfileLegal;
    this.btnProfileLogout = btnProfileLogout;
    this.btnProfileUpdate = btnProfileUpdate;
    this.itemLanguageEn = itemLanguageEn;
    this.itemLanguageRu = itemLanguageRu;
    this.itemProfileDevices = itemProfileDevices;
    this.itemProfileLanguage = itemProfileLanguage;
    this.itemProfileTariffs = itemProfileTariffs;
    this.ivProfileAvatar = ivProfileAvatar;
    this.layoutLanguageExpand = layoutLanguageExpand;
    this.tvLanguageEnCheck = tvLanguageEnCheck;
    this.tvLanguageRuCheck = tvLanguageRuCheck;
    this.tvProfileDrawerHandle = tvProfileDrawerHandle;
    this.tvProfileDrawerTitle = tvProfileDrawerTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewDashboardProfileDrawerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach; use the three-argument form when the root needs
    // layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewDashboardProfileDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that bind receives the inflated root itself rather than the
    // parent. The explicit addView below then attaches it, which throws if parent is null.
    View root = inflater.inflate(R.layout.view_dashboard_profile_drawer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws, a root attached just above stays in parent.
    return bind(root);
  }

  @NonNull
  public static ViewDashboardProfileDrawerBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup sets id before searching and breaks out on null, so id ends on the first
    // missing ID in this order. For example, with the six buttons present and item_language_en
    // absent, the message names item_language_en.
    missingId: {
      id = R.id.btn_profile_contact;
      TextView btnProfileContact = ViewBindings.findChildViewById(rootView, id);
      if (btnProfileContact == null) {
        break missingId;
      }

      id = R.id.btn_profile_delete_account;
      TextView btnProfileDeleteAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnProfileDeleteAccount == null) {
        break missingId;
      }

      id = R.id.btn_profile_diagnostics;
      TextView btnProfileDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (btnProfileDiagnostics == null) {
        break missingId;
      }

      id = R.id.btn_profile_legal;
      TextView btnProfileLegal = ViewBindings.findChildViewById(rootView, id);
      if (btnProfileLegal == null) {
        break missingId;
      }

      id = R.id.btn_profile_logout;
      TextView btnProfileLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnProfileLogout == null) {
        break missingId;
      }

      id = R.id.btn_profile_update;
      TextView btnProfileUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnProfileUpdate == null) {
        break missingId;
      }

      id = R.id.item_language_en;
      // findChildViewById does not check the type; the cast to LinearLayout here does. If the
      // layout declares another type for this ID, ClassCastException is raised rather than the
      // missing-ID error.
      LinearLayout itemLanguageEn = ViewBindings.findChildViewById(rootView, id);
      if (itemLanguageEn == null) {
        break missingId;
      }

      id = R.id.item_language_ru;
      LinearLayout itemLanguageRu = ViewBindings.findChildViewById(rootView, id);
      if (itemLanguageRu == null) {
        break missingId;
      }

      id = R.id.item_profile_devices;
      LinearLayout itemProfileDevices = ViewBindings.findChildViewById(rootView, id);
      if (itemProfileDevices == null) {
        break missingId;
      }

      id = R.id.item_profile_language;
      TextView itemProfileLanguage = ViewBindings.findChildViewById(rootView, id);
      if (itemProfileLanguage == null) {
        break missingId;
      }

      id = R.id.item_profile_tariffs;
      TextView itemProfileTariffs = ViewBindings.findChildViewById(rootView, id);
      if (itemProfileTariffs == null) {
        break missingId;
      }

      // The view found for this ID must be an ImageView or a subclass of it, or the assignment
      // throws ClassCastException.
      id = R.id.iv_profile_avatar;
      ImageView ivProfileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivProfileAvatar == null) {
        break missingId;
      }

      id = R.id.layout_language_expand;
      LinearLayout layoutLanguageExpand = ViewBindings.findChildViewById(rootView, id);
      if (layoutLanguageExpand == null) {
        break missingId;
      }

      id = R.id.tv_language_en_check;
      TextView tvLanguageEnCheck = ViewBindings.findChildViewById(rootView, id);
      if (tvLanguageEnCheck == null) {
        break missingId;
      }

      id = R.id.tv_language_ru_check;
      TextView tvLanguageRuCheck = ViewBindings.findChildViewById(rootView, id);
      if (tvLanguageRuCheck == null) {
        break missingId;
      }

      // Handle and title are looked up last, so they are reported missing only when every earlier
      // ID has resolved.
      id = R.id.tv_profile_drawer_handle;
      TextView tvProfileDrawerHandle = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileDrawerHandle == null) {
        break missingId;
      }

      id = R.id.tv_profile_drawer_title;
      TextView tvProfileDrawerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileDrawerTitle == null) {
        break missingId;
      }

      // All seventeen lookups have succeeded; the FrameLayout cast of the root is checked only now
      // and raises ClassCastException for any other root class.
      return new ViewDashboardProfileDrawerBinding((FrameLayout) rootView, btnProfileContact,
          btnProfileDeleteAccount, btnProfileDiagnostics, btnProfileLegal, btnProfileLogout,
          btnProfileUpdate, itemLanguageEn, itemLanguageRu, itemProfileDevices, itemProfileLanguage,
          itemProfileTariffs, ivProfileAvatar, layoutLanguageExpand, tvLanguageEnCheck,
          tvLanguageRuCheck, tvProfileDrawerHandle, tvProfileDrawerTitle);
    }
    // getResourceName converts the int id into a package:type/entry string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
