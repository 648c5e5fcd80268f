/*
 * Gives typed, ready-to-use access to the views of the scan screen layout, so callers resolve each
 * view once instead of searching the tree repeatedly. Instances come from inflate or from bind.
 * Inflate builds R.layout.activity_scan, optionally adds it to a parent, then hands the root to
 * bind. Bind looks up twenty required views under the root in a fixed order and builds the object
 * only when every one is found. Otherwise it throws a NullPointerException naming the first
 * missing ID.
 */
package de.velderia.mobilescan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import de.velderia.mobilescan.R;

public final class ActivityScanBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it as a ScrollView rather than a plain
   * View.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public view field is final and non-null once an instance exists, because bind never
   * reaches the constructor while any lookup is still null. Each field keeps the layout's concrete
   * widget type, so call sites need no casts.
   */
  @NonNull
  public final PreviewView cameraPreview;

  @NonNull
  public final TextView cameraStateText;

  @NonNull
  public final LinearLayout currentEntryPanel;

  @NonNull
  public final MaterialButton doneButton;

  @NonNull
  public final MaterialButton manualAddButton;

  @NonNull
  public final TextInputEditText manualCodeInput;

  @NonNull
  public final TextView nfcHintText;

  @NonNull
  public final TextInputEditText noteInput;

  @NonNull
  public final MaterialAutoCompleteTextView personInput;

  @NonNull
  public final TextInputLayout personInputLayout;

  @NonNull
  public final MaterialButton photoButton;

  @NonNull
  public final TextView scanCountText;

  @NonNull
  public final TextView scanStatusText;

  @NonNull
  public final TextView scanTitleText;

  @NonNull
  public final MaterialButton scanToggleButton;

  @NonNull
  public final RecyclerView sessionList;

  @NonNull
  public final MaterialButton torchButton;

  @NonNull
  public final MaterialButton zoomInButton;

  @NonNull
  public final MaterialButton zoomOutButton;

  @NonNull
  public final TextView zoomText;

  /**
   * Only bind calls this, so each argument has already passed its null check. The parameter order
   * must match the argument order of the call in bind, because several neighbours share a type
   * (for example five MaterialButtons in a row would swap silently).
   */
  private ActivityScanBinding(@NonNull ScrollView rootView, @NonNull PreviewView cameraPreview,
      @NonNull TextView cameraStateText, @NonNull LinearLayout currentEntryPanel,
      @NonNull MaterialButton doneButton, @NonNull MaterialButton manualAddButton,
      @NonNull TextInputEditText manualCodeInput, @NonNull TextView nfcHintText,
      @NonNull TextInputEditText noteInput, @NonNull MaterialAutoCompleteTextView personInput,
      @NonNull TextInputLayout personInputLayout, @NonNull MaterialButton photoButton,
      @NonNull TextView scanCountText, @NonNull TextView scanStatusText,
      @NonNull TextView scanTitleText, @NonNull MaterialButton scanToggleButton,
      @NonNull RecyclerView sessionList, @NonNull MaterialButton torchButton,
      @NonNull MaterialButton zoomInButton, @NonNull MaterialButton zoomOutButton,
      @NonNull TextView zoomText) {
    this.rootView = rootView;
    this.cameraPreview = cameraPreview;
    this.cameraStateText = cameraStateText;
    this.currentEntryPanel = currentEntryPanel;
    this.doneButton = doneButton;
    this.manualAddButton = manualAddButton;
    this.manualCodeInput = manualCodeInput;
    this.nfcHintText = nfcHintText;
    this.noteInput = noteInput;
    this.personInput = personInput;
    this.personInputLayout = personInputLayout;
    this.photoButton = photoButton;
    this.scanCountText = scanCountText;
    this.scanStatusText = scanStatusText;
    this.scanTitleText = scanTitleText;
    this.scanToggleButton = scanToggleButton;
    this.sessionList = sessionList;
    this.torchButton = torchButton;
    this.zoomInButton = zoomInButton;
    this.zoomOutButton = zoomOutButton;
    this.zoomText = zoomText;
  }

  /**
   * The ScrollView return type narrows ViewBinding's View, so the result can be scrolled or passed
   * to setContentView without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means the root's layout parameters from the XML are not resolved against
    // any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is still handed to the inflater so it can create matching layout parameters, but
    // attachment is always false here. That way bind always receives the layout's own root rather
    // than the parent.
    View root = inflater.inflate(R.layout.activity_scan, parent, false);
    // With attachToParent true, parent must be non-null, or addView fails with a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding after attachment does not change the result, since the lookups search only below the
    // layout's root.
    return bind(root);
  }

  @NonNull
  public static ActivityScanBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be reported by name.
    int id;
    // A break from this labeled block skips the constructor call and falls through to the error
    // path, with id still holding the failing lookup. For example, if both cameraPreview and
    // zoomText are absent, the message names cameraPreview, because it is checked first.
    missingId: {
      id = R.id.cameraPreview;
      // The lookup searches the views below rootView, so a view with this ID placed outside the
      // layout is not found.
      PreviewView cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      id = R.id.cameraStateText;
      TextView cameraStateText = ViewBindings.findChildViewById(rootView, id);
      if (cameraStateText == null) {
        break missingId;
      }

      id = R.id.currentEntryPanel;
      LinearLayout currentEntryPanel = ViewBindings.findChildViewById(rootView, id);
      if (currentEntryPanel == null) {
        break missingId;
      }

      id = R.id.doneButton;
      MaterialButton doneButton = ViewBindings.findChildViewById(rootView, id);
      if (doneButton == null) {
        break missingId;
      }

      id = R.id.manualAddButton;
      MaterialButton manualAddButton = ViewBindings.findChildViewById(rootView, id);
      if (manualAddButton == null) {
        break missingId;
      }

      id = R.id.manualCodeInput;
      TextInputEditText manualCodeInput = ViewBindings.findChildViewById(rootView, id);
      if (manualCodeInput == null) {
        break missingId;
      }

      id = R.id.nfcHintText;
      TextView nfcHintText = ViewBindings.findChildViewById(rootView, id);
      if (nfcHintText == null) {
        break missingId;
      }

      id = R.id.noteInput;
      TextInputEditText noteInput = ViewBindings.findChildViewById(rootView, id);
      if (noteInput == null) {
        break missingId;
      }

      id = R.id.personInput;
      MaterialAutoCompleteTextView personInput = ViewBindings.findChildViewById(rootView, id);
      if (personInput == null) {
        break missingId;
      }

      id = R.id.personInputLayout;
      TextInputLayout personInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (personInputLayout == null) {
        break missingId;
      }

      id = R.id.photoButton;
      MaterialButton photoButton = ViewBindings.findChildViewById(rootView, id);
      if (photoButton == null) {
        break missingId;
      }

      id = R.id.scanCountText;
      TextView scanCountText = ViewBindings.findChildViewById(rootView, id);
      if (scanCountText == null) {
        break missingId;
      }

      id = R.id.scanStatusText;
      TextView scanStatusText = ViewBindings.findChildViewById(rootView, id);
      if (scanStatusText == null) {
        break missingId;
      }

      id = R.id.scanTitleText;
      TextView scanTitleText = ViewBindings.findChildViewById(rootView, id);
      if (scanTitleText == null) {
        break missingId;
      }

      id = R.id.scanToggleButton;
      MaterialButton scanToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (scanToggleButton == null) {
        break missingId;
      }

      id = R.id.sessionList;
      RecyclerView sessionList = ViewBindings.findChildViewById(rootView, id);
      if (sessionList == null) {
        break missingId;
      }

      id = R.id.torchButton;
      MaterialButton torchButton = ViewBindings.findChildViewById(rootView, id);
      if (torchButton == null) {
        break missingId;
      }

      id = R.id.zoomInButton;
      MaterialButton zoomInButton = ViewBindings.findChildViewById(rootView, id);
      if (zoomInButton == null) {
        break missingId;
      }

      id = R.id.zoomOutButton;
      MaterialButton zoomOutButton = ViewBindings.findChildViewById(rootView, id);
      if (zoomOutButton == null) {
        break missingId;
      }

      id = R.id.zoomText;
      TextView zoomText = ViewBindings.findChildViewById(rootView, id);
      if (zoomText == null) {
        break missingId;
      }

      // The cast runs only after all twenty lookups succeed. A root that is not a ScrollView
      // therefore fails here with a ClassCastException rather than the missing-view error.
      return new ActivityScanBinding((ScrollView) rootView, cameraPreview, cameraStateText,
          currentEntryPanel, doneButton, manualAddButton, manualCodeInput, nfcHintText, noteInput,
          personInput, personInputLayout, photoButton, scanCountText, scanStatusText, scanTitleText,
          scanToggleButton, sessionList, torchButton, zoomInButton, zoomOutButton, zoomText);
    }
    // getResourceName turns the numeric ID into its readable package:type/entry form, so the
    // message shows the layout's ID name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
