/*
 * Binds the views of the activity_auth layout to typed final fields, so callers can reach each
 * widget without their own lookups. A caller either inflates the layout through one of the inflate
 * overloads, which end in bind, or passes an already inflated root straight to bind. bind looks up
 * each required child id in a fixed order and builds the binding through the private constructor
 * only when every lookup succeeds. Otherwise it throws, naming the first id it could not find.
 * After construction the object holds nothing but the root and the final view references, and it
 * changes none of the views.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.belvetec.ang.R;

import eightbitlab.com.blurview.BlurTarget;
import eightbitlab.com.blurview.BlurView;

/**
 * Final, and built only through the static factories because the constructor is private. Every
 * public field is final and marked non-null, and bind backs that by refusing to construct while
 * any lookup has returned null.
 */
public final class ActivityAuthBinding implements ViewBinding {
  /**
   * The inflated layout root. It is kept private and exposed through getRoot, and its FrameLayout
   * type is fixed by the cast at the end of bind.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * A BlurTarget from the imported blurview package, looked up like any other child. This class
   * does not connect it to telegramAuthBlurView or set up any blurring.
   */
  @NonNull
  public final BlurTarget authMainContentContainer;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final ImageButton btnGoogle;

  @NonNull
  public final ImageButton btnGoogleForm;

  @NonNull
  public final Button btnLoginPassword;

  @NonNull
  public final TextView btnResetPassword;

  @NonNull
  public final Button btnSendCode;

  @NonNull
  public final Button btnTelegram;

  @NonNull
  public final Button btnTelegramForm;

  @NonNull
  public final Button btnTelegramReminderConfirm;

  @NonNull
  public final ImageButton btnTogglePasswordConfirmVisibility;

  @NonNull
  public final ImageButton btnTogglePasswordVisibility;

  @NonNull
  public final Button btnVerifyCode;

  @NonNull
  public final EditText etBackendUrl;

  @NonNull
  public final EditText etCode;

  @NonNull
  public final EditText etEmail;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final EditText etPasswordConfirm;

  @NonNull
  public final LinearLayout layoutAuthForm;

  @NonNull
  public final LinearLayout layoutFormSocials;

  @NonNull
  public final LinearLayout layoutLanding;

  @NonNull
  public final FrameLayout layoutPasswordConfirmField;

  @NonNull
  public final FrameLayout layoutPasswordField;

  /**
   * The first of eight ProgressBar fields. bind requires each of them to exist, but the binding
   * sets no visibility or progress on any of them.
   */
  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final ProgressBar progressBtnGoogle;

  @NonNull
  public final ProgressBar progressBtnGoogleForm;

  @NonNull
  public final ProgressBar progressBtnLoginPassword;

  @NonNull
  public final ProgressBar progressBtnSendCode;

  @NonNull
  public final ProgressBar progressBtnTelegram;

  @NonNull
  public final ProgressBar progressBtnTelegramForm;

  @NonNull
  public final ProgressBar progressBtnVerifyCode;

  /**
   * A LinearLayout separate from the private root. getRoot returns the FrameLayout, not this view.
   */
  @NonNull
  public final LinearLayout rootContent;

  @NonNull
  public final BlurView telegramAuthBlurView;

  @NonNull
  public final FrameLayout telegramAuthOverlay;

  /**
   * A Material LinearProgressIndicator rather than a plain ProgressBar, so a caller needing the
   * Material API gets it without casting.
   */
  @NonNull
  public final LinearProgressIndicator telegramAuthOverlayProgress;

  @NonNull
  public final FrameLayout telegramReminderOverlay;

  @NonNull
  public final TextView tvCodeError;

  @NonNull
  public final TextView tvEmailError;

  @NonNull
  public final TextView tvFormLoginWith;

  @NonNull
  public final TextView tvFormTitle;

  @NonNull
  public final TextView tvLoginWith;

  @NonNull
  public final TextView tvPasswordConfirmError;

  @NonNull
  public final TextView tvPasswordError;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTelegramAuthOverlayHint;

  @NonNull
  public final TextView tvTelegramAuthOverlayTitle;

  @NonNull
  public final TextView tvTelegramReminderCancel;

  @NonNull
  public final TextView tvTelegramReminderHint;

  @NonNull
  public final TextView tvTelegramReminderTitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so bind is the only caller. The 52 parameters are positional and many share a type,
   * so two TextView arguments swapped in bind would still compile and bind the wrong views. The
   * parameter order must match the call at the end of bind.
   */
  private ActivityAuthBinding(@NonNull FrameLayout rootView,
      @NonNull BlurTarget authMainContentContainer, @NonNull Button btnBack,
      @NonNull ImageButton btnGoogle, @NonNull ImageButton btnGoogleForm,
      @NonNull Button btnLoginPassword, @NonNull TextView btnResetPassword,
      @NonNull Button btnSendCode, @NonNull Button btnTelegram, @NonNull Button btnTelegramForm,
      @NonNull Button btnTelegramReminderConfirm,
      @NonNull ImageButton btnTogglePasswordConfirmVisibility,
      @NonNull ImageButton btnTogglePasswordVisibility, @NonNull Button btnVerifyCode,
      @NonNull EditText etBackendUrl, @NonNull EditText etCode, @NonNull EditText etEmail,
      @NonNull EditText etPassword, @NonNull EditText etPasswordConfirm,
      @NonNull LinearLayout layoutAuthForm, @NonNull LinearLayout layoutFormSocials,
      @NonNull LinearLayout layoutLanding, @NonNull FrameLayout layoutPasswordConfirmField,
      @NonNull FrameLayout layoutPasswordField, @NonNull ProgressBar progress,
      @NonNull ProgressBar progressBtnGoogle, @NonNull ProgressBar progressBtnGoogleForm,
      @NonNull ProgressBar progressBtnLoginPassword, @NonNull ProgressBar progressBtnSendCode,
      @NonNull ProgressBar progressBtnTelegram, @NonNull ProgressBar progressBtnTelegramForm,
      @NonNull ProgressBar progressBtnVerifyCode, @NonNull LinearLayout rootContent,
      @NonNull BlurView telegramAuthBlurView, @NonNull FrameLayout telegramAuthOverlay,
      @NonNull LinearProgressIndicator telegramAuthOverlayProgress,
      @NonNull FrameLayout telegramReminderOverlay, @NonNull TextView tvCodeError,
      @NonNull TextView tvEmailError, @NonNull TextView tvFormLoginWith,
      @NonNull TextView tvFormTitle, @NonNull TextView tvLoginWith,
      @NonNull TextView tvPasswordConfirmError, @NonNull TextView tvPasswordError,
      @NonNull TextView tvStatus, @NonNull TextView tvSubtitle,
      @NonNull TextView tvTelegramAuthOverlayHint, @NonNull TextView tvTelegramAuthOverlayTitle,
      @NonNull TextView tvTelegramReminderCancel, @NonNull TextView tvTelegramReminderHint,
      @NonNull TextView tvTelegramReminderTitle, @NonNull TextView tvTitle) {
    // Plain field copies only. No view is altered or null-checked here, because bind has already
    // rejected every null lookup before calling this.
    this.rootView = rootView;
    this.authMainContentContainer = authMainContentContainer;
    this.btnBack = btnBack;
    this.btnGoogle = btnGoogle;
    this.btnGoogleForm = btnGoogleForm;
    this.btnLoginPassword = btnLoginPassword;
    this.btnResetPassword = btnResetPassword;
    this.btnSendCode = btnSendCode;
    this.btnTelegram = btnTelegram;
    this.btnTelegramForm = btnTelegramForm;
    this.btnTelegramReminderConfirm = btnTelegramReminderConfirm;
    this.btnTogglePasswordConfirmVisibility = btnTogglePasswordConfirmVisibility;
    this.btnTogglePasswordVisibility = btnTogglePasswordVisibility;
    this.btnVerifyCode = btnVerifyCode;
    this.etBackendUrl = etBackendUrl;
    this.etCode = etCode;
    this.etEmail = etEmail;
    this.etPassword = etPassword;
    this.etPasswordConfirm = etPasswordConfirm;
    this.layoutAuthForm = layoutAuthForm;
    this.layoutFormSocials = layoutFormSocials;
    this.layoutLanding = layoutLanding;
    this.layoutPasswordConfirmField = layoutPasswordConfirmField;
    this.layoutPasswordField = layoutPasswordField;
    this.progress = progress;
    this.progressBtnGoogle = progressBtnGoogle;
    this.progressBtnGoogleForm = progressBtnGoogleForm;
    this.progressBtnLoginPassword = progressBtnLoginPassword;
    this.progressBtnSendCode = progressBtnSendCode;
    this.progressBtnTelegram = progressBtnTelegram;
    this.progressBtnTelegramForm = progressBtnTelegramForm;
    this.progressBtnVerifyCode = progressBtnVerifyCode;
    this.rootContent = rootContent;
    this.telegramAuthBlurView = telegramAuthBlurView;
    this.telegramAuthOverlay = telegramAuthOverlay;
    this.telegramAuthOverlayProgress = telegramAuthOverlayProgress;
    this.telegramReminderOverlay = telegramReminderOverlay;
    this.tvCodeError = tvCodeError;
    this.tvEmailError = tvEmailError;
    this.tvFormLoginWith = tvFormLoginWith;
    this.tvFormTitle = tvFormTitle;
    this.tvLoginWith = tvLoginWith;
    this.tvPasswordConfirmError = tvPasswordConfirmError;
    this.tvPasswordError = tvPasswordError;
    this.tvStatus = tvStatus;
    this.tvSubtitle = tvSubtitle;
    this.tvTelegramAuthOverlayHint = tvTelegramAuthOverlayHint;
    this.tvTelegramAuthOverlayTitle = tvTelegramAuthOverlayTitle;
    this.tvTelegramReminderCancel = tvTelegramReminderCancel;
    this.tvTelegramReminderHint = tvTelegramReminderHint;
    this.tvTelegramReminderTitle = tvTelegramReminderTitle;
    this.tvTitle = tvTitle;
  }

  /**
   * Returns the same root on every call. The return type narrows ViewBinding's View to
   * FrameLayout, which Java allows for an overriding method.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching. With a null parent, LayoutInflater ignores the
   * root element's layout_* attributes; a later addView or setContentView gives it default params.
   */
  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the parent.addView branch in the
    // overload below is never taken from here.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates activity_auth and optionally attaches it. When attachToParent is true the parent must
   * be non-null, because the addView call dereferences it.
   */
  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attachment, because LayoutInflater.inflate returns the parent
    // instead of the inflated root when it attaches, and bind needs the root. A non-null parent
    // still supplies layout params, so the root's layout_* attributes are kept.
    View root = inflater.inflate(R.layout.activity_auth, parent, false);
    if (attachToParent) {
      // Attaching by hand after inflation has the same effect as attaching inside inflate, while
      // keeping root as the returned view. It happens before bind, so if a view is missing, the
      // exception is thrown after the root is already in parent.
      parent.addView(root);
    }
    // Every path through this overload ends in bind, so inflated layouts get the same missing-view
    // check as roots passed in directly.
    return bind(root);
  }

  /**
   * Builds a binding over an already inflated root, for example one set with setContentView. Every
   * listed id must resolve under rootView. The first one that does not aborts the whole binding,
   * so a partial binding is never returned.
   */
  @NonNull
  public static ActivityAuthBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception below.
    int id;
    // The labeled block lets any failed lookup jump past the return straight to the exception
    // code, with id still holding the failing resource. For example, if btn_google is absent, the
    // first two lookups succeed, id is set to R.id.btn_google, and the null check breaks out. The
    // message then names btn_google, and the lookups after it never run, so only the first missing
    // id is reported.
    missingId: {
      id = R.id.auth_main_content_container;
      // findChildViewById is generic in its return type, so the cast to BlurTarget happens at this
      // assignment. A view of an unrelated class under this id throws ClassCastException here
      // instead of reaching the missing-id path.
      BlurTarget authMainContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (authMainContentContainer == null) {
        break missingId;
      }

      id = R.id.btn_back;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_google;
      ImageButton btnGoogle = ViewBindings.findChildViewById(rootView, id);
      if (btnGoogle == null) {
        break missingId;
      }

      id = R.id.btn_google_form;
      ImageButton btnGoogleForm = ViewBindings.findChildViewById(rootView, id);
      if (btnGoogleForm == null) {
        break missingId;
      }

      id = R.id.btn_login_password;
      Button btnLoginPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginPassword == null) {
        break missingId;
      }

      id = R.id.btn_reset_password;
      // Assigned to a TextView even though the id begins with btn_. A Button in the layout would
      // also pass, since Button extends TextView.
      TextView btnResetPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnResetPassword == null) {
        break missingId;
      }

      id = R.id.btn_send_code;
      Button btnSendCode = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCode == null) {
        break missingId;
      }

      id = R.id.btn_telegram;
      Button btnTelegram = ViewBindings.findChildViewById(rootView, id);
      if (btnTelegram == null) {
        break missingId;
      }

      id = R.id.btn_telegram_form;
      Button btnTelegramForm = ViewBindings.findChildViewById(rootView, id);
      if (btnTelegramForm == null) {
        break missingId;
      }

      id = R.id.btn_telegram_reminder_confirm;
      Button btnTelegramReminderConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnTelegramReminderConfirm == null) {
        break missingId;
      }

      id = R.id.btn_toggle_password_confirm_visibility;
      ImageButton btnTogglePasswordConfirmVisibility = ViewBindings.findChildViewById(rootView, id);
      if (btnTogglePasswordConfirmVisibility == null) {
        break missingId;
      }

      id = R.id.btn_toggle_password_visibility;
      ImageButton btnTogglePasswordVisibility = ViewBindings.findChildViewById(rootView, id);
      if (btnTogglePasswordVisibility == null) {
        break missingId;
      }

      id = R.id.btn_verify_code;
      Button btnVerifyCode = ViewBindings.findChildViewById(rootView, id);
      if (btnVerifyCode == null) {
        break missingId;
      }

      id = R.id.et_backend_url;
      EditText etBackendUrl = ViewBindings.findChildViewById(rootView, id);
      if (etBackendUrl == null) {
        break missingId;
      }

      id = R.id.et_code;
      EditText etCode = ViewBindings.findChildViewById(rootView, id);
      if (etCode == null) {
        break missingId;
      }

      id = R.id.et_email;
      EditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.et_password;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.et_password_confirm;
      EditText etPasswordConfirm = ViewBindings.findChildViewById(rootView, id);
      if (etPasswordConfirm == null) {
        break missingId;
      }

      id = R.id.layout_auth_form;
      LinearLayout layoutAuthForm = ViewBindings.findChildViewById(rootView, id);
      if (layoutAuthForm == null) {
        break missingId;
      }

      id = R.id.layout_form_socials;
      LinearLayout layoutFormSocials = ViewBindings.findChildViewById(rootView, id);
      if (layoutFormSocials == null) {
        break missingId;
      }

      id = R.id.layout_landing;
      LinearLayout layoutLanding = ViewBindings.findChildViewById(rootView, id);
      if (layoutLanding == null) {
        break missingId;
      }

      id = R.id.layout_password_confirm_field;
      FrameLayout layoutPasswordConfirmField = ViewBindings.findChildViewById(rootView, id);
      if (layoutPasswordConfirmField == null) {
        break missingId;
      }

      id = R.id.layout_password_field;
      FrameLayout layoutPasswordField = ViewBindings.findChildViewById(rootView, id);
      if (layoutPasswordField == null) {
        break missingId;
      }

      // The id is the bare name progress. It is a separate view from the seven progress_btn_ ids
      // that follow, and each of those is looked up and required on its own.
      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.progress_btn_google;
      ProgressBar progressBtnGoogle = ViewBindings.findChildViewById(rootView, id);
      if (progressBtnGoogle == null) {
        break missingId;
      }

      id = R.id.progress_btn_google_form;
      ProgressBar progressBtnGoogleForm = ViewBindings.findChildViewById(rootView, id);
      if (progressBtnGoogleForm == null) {
        break missingId;
      }

      id = R.id.progress_btn_login_password;
      ProgressBar progressBtnLoginPassword = ViewBindings.findChildViewById(rootView, id);
      if (progressBtnLoginPassword == null) {
        break missingId;
      }

      id = R.id.progress_btn_send_code;
      ProgressBar progressBtnSendCode = ViewBindings.findChildViewById(rootView, id);
      if (progressBtnSendCode == null) {
        break missingId;
      }

      id = R.id.progress_btn_telegram;
      ProgressBar progressBtnTelegram = ViewBindings.findChildViewById(rootView, id);
      if (progressBtnTelegram == null) {
        break missingId;
      }

      id = R.id.progress_btn_telegram_form;
      ProgressBar progressBtnTelegramForm = ViewBindings.findChildViewById(rootView, id);
      if (progressBtnTelegramForm == null) {
        break missingId;
      }

      id = R.id.progress_btn_verify_code;
      ProgressBar progressBtnVerifyCode = ViewBindings.findChildViewById(rootView, id);
      if (progressBtnVerifyCode == null) {
        break missingId;
      }

      id = R.id.root_content;
      LinearLayout rootContent = ViewBindings.findChildViewById(rootView, id);
      if (rootContent == null) {
        break missingId;
      }

      id = R.id.telegram_auth_blur_view;
      BlurView telegramAuthBlurView = ViewBindings.findChildViewById(rootView, id);
      if (telegramAuthBlurView == null) {
        break missingId;
      }

      id = R.id.telegram_auth_overlay;
      FrameLayout telegramAuthOverlay = ViewBindings.findChildViewById(rootView, id);
      if (telegramAuthOverlay == null) {
        break missingId;
      }

      id = R.id.telegram_auth_overlay_progress;
      // Needs the Material LinearProgressIndicator class. A plain ProgressBar under this id would
      // fail the assignment cast rather than the null check.
      LinearProgressIndicator telegramAuthOverlayProgress = ViewBindings.findChildViewById(rootView, id);
      if (telegramAuthOverlayProgress == null) {
        break missingId;
      }

      id = R.id.telegram_reminder_overlay;
      FrameLayout telegramReminderOverlay = ViewBindings.findChildViewById(rootView, id);
      if (telegramReminderOverlay == null) {
        break missingId;
      }

      id = R.id.tv_code_error;
      TextView tvCodeError = ViewBindings.findChildViewById(rootView, id);
      if (tvCodeError == null) {
        break missingId;
      }

      id = R.id.tv_email_error;
      TextView tvEmailError = ViewBindings.findChildViewById(rootView, id);
      if (tvEmailError == null) {
        break missingId;
      }

      id = R.id.tv_form_login_with;
      TextView tvFormLoginWith = ViewBindings.findChildViewById(rootView, id);
      if (tvFormLoginWith == null) {
        break missingId;
      }

      id = R.id.tv_form_title;
      TextView tvFormTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFormTitle == null) {
        break missingId;
      }

      id = R.id.tv_login_with;
      TextView tvLoginWith = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginWith == null) {
        break missingId;
      }

      id = R.id.tv_password_confirm_error;
      TextView tvPasswordConfirmError = ViewBindings.findChildViewById(rootView, id);
      if (tvPasswordConfirmError == null) {
        break missingId;
      }

      id = R.id.tv_password_error;
      TextView tvPasswordError = ViewBindings.findChildViewById(rootView, id);
      if (tvPasswordError == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tv_subtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_telegram_auth_overlay_hint;
      TextView tvTelegramAuthOverlayHint = ViewBindings.findChildViewById(rootView, id);
      if (tvTelegramAuthOverlayHint == null) {
        break missingId;
      }

      id = R.id.tv_telegram_auth_overlay_title;
      TextView tvTelegramAuthOverlayTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTelegramAuthOverlayTitle == null) {
        break missingId;
      }

      id = R.id.tv_telegram_reminder_cancel;
      TextView tvTelegramReminderCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvTelegramReminderCancel == null) {
        break missingId;
      }

      id = R.id.tv_telegram_reminder_hint;
      TextView tvTelegramReminderHint = ViewBindings.findChildViewById(rootView, id);
      if (tvTelegramReminderHint == null) {
        break missingId;
      }

      id = R.id.tv_telegram_reminder_title;
      TextView tvTelegramReminderTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTelegramReminderTitle == null) {
        break missingId;
      }

      // The last lookup. Falling through its check means every required view was found.
      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only after all 51 lookups have returned non-null views. The cast
      // requires rootView to be a FrameLayout; any other root type throws ClassCastException here,
      // even though every child was found.
      return new ActivityAuthBinding((FrameLayout) rootView, authMainContentContainer, btnBack,
          btnGoogle, btnGoogleForm, btnLoginPassword, btnResetPassword, btnSendCode, btnTelegram,
          btnTelegramForm, btnTelegramReminderConfirm, btnTogglePasswordConfirmVisibility,
          btnTogglePasswordVisibility, btnVerifyCode, etBackendUrl, etCode, etEmail, etPassword,
          etPasswordConfirm, layoutAuthForm, layoutFormSocials, layoutLanding,
          layoutPasswordConfirmField, layoutPasswordField, progress, progressBtnGoogle,
          progressBtnGoogleForm, progressBtnLoginPassword, progressBtnSendCode, progressBtnTelegram,
          progressBtnTelegramForm, progressBtnVerifyCode, rootContent, telegramAuthBlurView,
          telegramAuthOverlay, telegramAuthOverlayProgress, telegramReminderOverlay, tvCodeError,
          tvEmailError, tvFormLoginWith, tvFormTitle, tvLoginWith, tvPasswordConfirmError,
          tvPasswordError, tvStatus, tvSubtitle, tvTelegramAuthOverlayHint,
          tvTelegramAuthOverlayTitle, tvTelegramReminderCancel, tvTelegramReminderHint,
          tvTelegramReminderTitle, tvTitle);
    }
    // Reached only through a break, so id is the first id whose lookup returned null.
    // getResourceName gives the full package:type/entry name, which identifies the view better
    // than the raw integer would.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws rather than returning null, so callers never hold a binding with views missing. The
    // exception type matches the non-null contract that the fields declare.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
