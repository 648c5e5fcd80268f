/*
 * Wraps the export screen's layout so callers reach its fourteen child views through typed final
 * fields instead of repeated id lookups. Both inflate methods build the view tree from
 * R.layout.activity_export and hand it to bind. bind resolves every child and creates the instance
 * only when all are present. A missing child stops construction with a NullPointerException naming
 * the absent id, so no instance ever holds a null view. getRoot returns the ScrollView that bind
 * received.
 */
package de.velderia.mobilescan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import de.velderia.mobilescan.R;

public final class ActivityExportBinding implements ViewBinding {
  /**
   * Same object that bind was given, narrowed to ScrollView by the cast in bind.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public field is final and set once by the private constructor, so a binding keeps
   * pointing at the views found by the bind call that created it.
   */
  @NonNull
  public final TextInputEditText deviceNameInput;

  @NonNull
  public final TextView exportIntroText;

  @NonNull
  public final TextView exportStatusText;

  @NonNull
  public final MaterialButton fetchInventoryButton;

  @NonNull
  public final MaterialButton fetchResultButton;

  @NonNull
  public final TextView inventoryStateText;

  @NonNull
  public final MaterialButton pairButton;

  @NonNull
  public final TextInputEditText passphraseInput;

  @NonNull
  public final TextInputEditText passphraseRepeatInput;

  @NonNull
  public final MaterialButton saveFileButton;

  @NonNull
  public final MaterialButton sendWifiButton;

  @NonNull
  public final TextInputEditText wifiCodeInput;

  @NonNull
  public final TextInputEditText wifiHostInput;

  @NonNull
  public final TextInputEditText wifiPortInput;

  /**
   * Private, so bind is the only way in, and bind calls it only after all fourteen lookups
   * returned non-null views.
   */
  private ActivityExportBinding(@NonNull ScrollView rootView,
      @NonNull TextInputEditText deviceNameInput, @NonNull TextView exportIntroText,
      @NonNull TextView exportStatusText, @NonNull MaterialButton fetchInventoryButton,
      @NonNull MaterialButton fetchResultButton, @NonNull TextView inventoryStateText,
      @NonNull MaterialButton pairButton, @NonNull TextInputEditText passphraseInput,
      @NonNull TextInputEditText passphraseRepeatInput, @NonNull MaterialButton saveFileButton,
      @NonNull MaterialButton sendWifiButton, @NonNull TextInputEditText wifiCodeInput,
      @NonNull TextInputEditText wifiHostInput, @NonNull TextInputEditText wifiPortInput) {
    this.rootView = rootView;
    this.deviceNameInput = deviceNameInput;
    this.exportIntroText = exportIntroText;
    this.exportStatusText = exportStatusText;
    this.fetchInventoryButton = fetchInventoryButton;
    this.fetchResultButton = fetchResultButton;
    this.inventoryStateText = inventoryStateText;
    this.pairButton = pairButton;
    this.passphraseInput = passphraseInput;
    this.passphraseRepeatInput = passphraseRepeatInput;
    this.saveFileButton = saveFileButton;
    this.sendWifiButton = sendWifiButton;
    this.wifiCodeInput = wifiCodeInput;
    this.wifiHostInput = wifiHostInput;
    this.wifiPortInput = wifiPortInput;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so LayoutInflater ignores the root's layout_* attributes and the root
   * gets no LayoutParams from a container.
   */
  @NonNull
  public static ActivityExportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets LayoutInflater build the root's LayoutParams
    // from the parent's type while leaving the adding to the next step. parent must be non-null
    // whenever attachToParent is true, or addView throws.
    View root = inflater.inflate(R.layout.activity_export, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a lookup fails the root has already been added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityExportBinding bind(@NonNull View rootView) {
    // Holds the id currently being searched, so after a break it names the first view that was not
    // found.
    int id;
    // Lookups run in this fixed order and stop at the first absence. For example, if
    // deviceNameInput is found but exportIntroText is not, the block is left with id =
    // R.id.exportIntroText, and the later twelve views are never searched.
    missingId: {
      id = R.id.deviceNameInput;
      // findChildViewById searches beneath rootView, not rootView itself, and returns null when
      // nothing matches. A match of an unexpected class fails at this assignment's cast.
      TextInputEditText deviceNameInput = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameInput == null) {
        break missingId;
      }

      id = R.id.exportIntroText;
      TextView exportIntroText = ViewBindings.findChildViewById(rootView, id);
      if (exportIntroText == null) {
        break missingId;
      }

      id = R.id.exportStatusText;
      TextView exportStatusText = ViewBindings.findChildViewById(rootView, id);
      if (exportStatusText == null) {
        break missingId;
      }

      id = R.id.fetchInventoryButton;
      MaterialButton fetchInventoryButton = ViewBindings.findChildViewById(rootView, id);
      if (fetchInventoryButton == null) {
        break missingId;
      }

      id = R.id.fetchResultButton;
      MaterialButton fetchResultButton = ViewBindings.findChildViewById(rootView, id);
      if (fetchResultButton == null) {
        break missingId;
      }

      id = R.id.inventoryStateText;
      TextView inventoryStateText = ViewBindings.findChildViewById(rootView, id);
      if (inventoryStateText == null) {
        break missingId;
      }

      id = R.id.pairButton;
      MaterialButton pairButton = ViewBindings.findChildViewById(rootView, id);
      if (pairButton == null) {
        break missingId;
      }

      id = R.id.passphraseInput;
      TextInputEditText passphraseInput = ViewBindings.findChildViewById(rootView, id);
      if (passphraseInput == null) {
        break missingId;
      }

      id = R.id.passphraseRepeatInput;
      TextInputEditText passphraseRepeatInput = ViewBindings.findChildViewById(rootView, id);
      if (passphraseRepeatInput == null) {
        break missingId;
      }

      id = R.id.saveFileButton;
      MaterialButton saveFileButton = ViewBindings.findChildViewById(rootView, id);
      if (saveFileButton == null) {
        break missingId;
      }

      id = R.id.sendWifiButton;
      MaterialButton sendWifiButton = ViewBindings.findChildViewById(rootView, id);
      if (sendWifiButton == null) {
        break missingId;
      }

      id = R.id.wifiCodeInput;
      TextInputEditText wifiCodeInput = ViewBindings.findChildViewById(rootView, id);
      if (wifiCodeInput == null) {
        break missingId;
      }

      id = R.id.wifiHostInput;
      TextInputEditText wifiHostInput = ViewBindings.findChildViewById(rootView, id);
      if (wifiHostInput == null) {
        break missingId;
      }

      id = R.id.wifiPortInput;
      TextInputEditText wifiPortInput = ViewBindings.findChildViewById(rootView, id);
      if (wifiPortInput == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups succeeded. The cast requires the layout's root to
      // be a ScrollView; a root of any other type throws ClassCastException here.
      return new ActivityExportBinding((ScrollView) rootView, deviceNameInput, exportIntroText,
          exportStatusText, fetchInventoryButton, fetchResultButton, inventoryStateText, pairButton,
          passphraseInput, passphraseRepeatInput, saveFileButton, sendWifiButton, wifiCodeInput,
          wifiHostInput, wifiPortInput);
    }
    // Turns the numeric id into its package:type/entry resource name so the message identifies the
    // view by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here instead of returning null means callers never receive a binding with a missing
    // field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
