/*
 * Wraps the language picker sheet layout, a LinearLayout root holding one list, and exposes that
 * list as a typed field. Inflate builds the layout and passes it to bind, which checks that the
 * list exists before constructing the object.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class BottomSheetLanguagePickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView recyclerLanguages;

  private BottomSheetLanguagePickerBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView recyclerLanguages) {
    this.rootView = rootView;
    this.recyclerLanguages = recyclerLanguages;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetLanguagePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetLanguagePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only sizes the root's layout params; attachToParent alone decides
    // whether addView places the root.
    View root = inflater.inflate(R.layout.bottom_sheet_language_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetLanguagePickerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.recycler_languages;
      // A null result means the layout has no view with this id, which sends control past the
      // return to the throw.
      RecyclerView recyclerLanguages = ViewBindings.findChildViewById(rootView, id);
      if (recyclerLanguages == null) {
        break missingId;
      }

      // The root is cast only here, so a layout whose top element is not a LinearLayout fails with
      // ClassCastException after the list was found.
      return new BottomSheetLanguagePickerBinding((LinearLayout) rootView, recyclerLanguages);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
