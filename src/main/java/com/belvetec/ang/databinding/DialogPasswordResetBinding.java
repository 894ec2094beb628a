/*
 * Exposes the views of the password reset dialog layout: three tappable text views, a checkbox,
 * two text inputs and two error labels under a LinearLayout root. Inflate produces the view tree,
 * and bind looks up all eight children by id, in declaration order, before building the object. If
 * any lookup returns null, the method throws with that child's resource name. Callers therefore
 * either get every field set or get no instance.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

/**
 * Holds only references. Reading or changing input text, error labels or the checkbox state is
 * done by whatever code uses these fields.
 */
public final class DialogPasswordResetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnResetCancel;

  @NonNull
  public final TextView btnResetConfirm;

  @NonNull
  public final TextView btnResetSendCode;

  /**
   * Declared as CheckBox, so a view with this id of another type makes bind fail with
   * ClassCastException at its assignment, not with the missing-id exception.
   */
  @NonNull
  public final CheckBox cbResetShowPassword;

  @NonNull
  public final EditText etResetCode;

  @NonNull
  public final EditText etResetPassword;

  @NonNull
  public final TextView tvResetCodeError;

  @NonNull
  public final TextView tvResetPasswordError;

  private DialogPasswordResetBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnResetCancel, @NonNull TextView btnResetConfirm,
      @NonNull TextView btnResetSendCode, @NonNull CheckBox cbResetShowPassword,
      @NonNull EditText etResetCode, @NonNull EditText etResetPassword,
      @NonNull TextView tvResetCodeError, @NonNull TextView tvResetPasswordError) {
    this.rootView = rootView;
    this.btnResetCancel = btnResetCancel;
    this.btnResetConfirm = btnResetConfirm;
    this.btnResetSendCode = btnResetSendCode;
    this.cbResetShowPassword = cbResetShowPassword;
    this.etResetCode = etResetCode;
    this.etResetPassword = etResetPassword;
    this.tvResetCodeError = tvResetCodeError;
    this.tvResetPasswordError = tvResetPasswordError;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPasswordResetBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPasswordResetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and then calling addView keeps the returned root in hand for bind; the
    // parent only supplies layout params.
    View root = inflater.inflate(R.layout.dialog_password_reset, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPasswordResetBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every lookup writes id first, so after a break id holds the lookup that failed. For example,
    // with only et_reset_password absent, the first five lookups pass and that id is the one
    // reported.
    missingId: {
      id = R.id.btn_reset_cancel;
      TextView btnResetCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnResetCancel == null) {
        break missingId;
      }

      id = R.id.btn_reset_confirm;
      TextView btnResetConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnResetConfirm == null) {
        break missingId;
      }

      id = R.id.btn_reset_send_code;
      TextView btnResetSendCode = ViewBindings.findChildViewById(rootView, id);
      if (btnResetSendCode == null) {
        break missingId;
      }

      id = R.id.cb_reset_show_password;
      CheckBox cbResetShowPassword = ViewBindings.findChildViewById(rootView, id);
      if (cbResetShowPassword == null) {
        break missingId;
      }

      id = R.id.et_reset_code;
      EditText etResetCode = ViewBindings.findChildViewById(rootView, id);
      if (etResetCode == null) {
        break missingId;
      }

      id = R.id.et_reset_password;
      EditText etResetPassword = ViewBindings.findChildViewById(rootView, id);
      if (etResetPassword == null) {
        break missingId;
      }

      id = R.id.tv_reset_code_error;
      TextView tvResetCodeError = ViewBindings.findChildViewById(rootView, id);
      if (tvResetCodeError == null) {
        break missingId;
      }

      id = R.id.tv_reset_password_error;
      TextView tvResetPasswordError = ViewBindings.findChildViewById(rootView, id);
      if (tvResetPasswordError == null) {
        break missingId;
      }

      // Reached only if all eight lookups found a view.
      return new DialogPasswordResetBinding((LinearLayout) rootView, btnResetCancel,
          btnResetConfirm, btnResetSendCode, cbResetShowPassword, etResetCode, etResetPassword,
          tvResetCodeError, tvResetPasswordError);
    }
    // getResourceName maps the numeric id to a readable package:id/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
