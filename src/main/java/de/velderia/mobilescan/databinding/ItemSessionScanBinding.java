/*
 * Binds the session row layout, whose root is itself the only view: a single TextView. The inflate
 * overloads build R.layout.item_session_scan and pass the root to bind. Bind does no ID lookup and
 * simply reuses the root as sessionRowText.
 */
package de.velderia.mobilescan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.velderia.mobilescan.R;

public final class ItemSessionScanBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  /**
   * Same object as rootView; both references point to the layout's single TextView.
   */
  @NonNull
  public final TextView sessionRowText;

  private ItemSessionScanBinding(@NonNull TextView rootView, @NonNull TextView sessionRowText) {
    this.rootView = rootView;
    this.sessionRowText = sessionRowText;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSessionScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSessionScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_session_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSessionScanBinding bind(@NonNull View rootView) {
    // With no child lookups there is no missing-view check, so a null root is rejected explicitly,
    // with the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a TextView throws a ClassCastException here.
    TextView sessionRowText = (TextView) rootView;

    return new ItemSessionScanBinding((TextView) rootView, sessionRowText);
  }
}
