/*
 * Gives typed access to the eleven child views of the main screen layout: buttons, status and
 * summary texts, a title and a logo image. inflate creates the tree from R.layout.activity_main
 * and passes it to bind, which looks up each child by id in a fixed order. Only when every lookup
 * succeeds does bind create the immutable binding. Otherwise it throws a NullPointerException
 * carrying the resource name of the first id it could not find.
 */
package de.velderia.mobilescan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import de.velderia.mobilescan.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the tree, returned by getRoot; bind casts the view it receives to ScrollView to fill
   * this field.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Like the other public fields, final and assigned only in the constructor, so its value never
   * changes after bind returns.
   */
  @NonNull
  public final MaterialButton connectButton;

  @NonNull
  public final TextView connectionStatusText;

  @NonNull
  public final MaterialButton exportButton;

  @NonNull
  public final MaterialButton licenseButton;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final TextView queueSummaryText;

  @NonNull
  public final MaterialButton scanAusgabeButton;

  @NonNull
  public final MaterialButton scanInventurButton;

  @NonNull
  public final MaterialButton scanRuecknahmeButton;

  @NonNull
  public final MaterialButton showQueueButton;

  @NonNull
  public final TextView titleText;

  /**
   * Reachable only through bind, which calls it once all eleven views are known to be non-null.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull MaterialButton connectButton,
      @NonNull TextView connectionStatusText, @NonNull MaterialButton exportButton,
      @NonNull MaterialButton licenseButton, @NonNull ImageView logoImage,
      @NonNull TextView queueSummaryText, @NonNull MaterialButton scanAusgabeButton,
      @NonNull MaterialButton scanInventurButton, @NonNull MaterialButton scanRuecknahmeButton,
      @NonNull MaterialButton showQueueButton, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.connectButton = connectButton;
    this.connectionStatusText = connectionStatusText;
    this.exportButton = exportButton;
    this.licenseButton = licenseButton;
    this.logoImage = logoImage;
    this.queueSummaryText = queueSummaryText;
    this.scanAusgabeButton = scanAusgabeButton;
    this.scanInventurButton = scanInventurButton;
    this.scanRuecknahmeButton = scanRuecknahmeButton;
    this.showQueueButton = showQueueButton;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attach; the resulting root carries no
   * LayoutParams from a container.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so the parent only supplies LayoutParams here.
    // The explicit addView below then attaches, and it needs a non-null parent when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Always set to the id about to be searched, which is what lets the code after the block
    // report which view was absent.
    int id;
    // A break from any check skips the constructor call and falls through to the exception. The
    // first missing id in this order wins. If both logoImage and titleText are absent, only
    // logoImage is reported because its check comes first.
    missingId: {
      id = R.id.connectButton;
      MaterialButton connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      id = R.id.connectionStatusText;
      TextView connectionStatusText = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatusText == null) {
        break missingId;
      }

      id = R.id.exportButton;
      MaterialButton exportButton = ViewBindings.findChildViewById(rootView, id);
      if (exportButton == null) {
        break missingId;
      }

      id = R.id.licenseButton;
      MaterialButton licenseButton = ViewBindings.findChildViewById(rootView, id);
      if (licenseButton == null) {
        break missingId;
      }

      id = R.id.logoImage;
      // The only ImageView in this binding. findChildViewById returns the found view typed to this
      // local, so a non-image view with this id fails at the cast.
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.queueSummaryText;
      TextView queueSummaryText = ViewBindings.findChildViewById(rootView, id);
      if (queueSummaryText == null) {
        break missingId;
      }

      id = R.id.scanAusgabeButton;
      MaterialButton scanAusgabeButton = ViewBindings.findChildViewById(rootView, id);
      if (scanAusgabeButton == null) {
        break missingId;
      }

      id = R.id.scanInventurButton;
      MaterialButton scanInventurButton = ViewBindings.findChildViewById(rootView, id);
      if (scanInventurButton == null) {
        break missingId;
      }

      id = R.id.scanRuecknahmeButton;
      MaterialButton scanRuecknahmeButton = ViewBindings.findChildViewById(rootView, id);
      if (scanRuecknahmeButton == null) {
        break missingId;
      }

      id = R.id.showQueueButton;
      MaterialButton showQueueButton = ViewBindings.findChildViewById(rootView, id);
      if (showQueueButton == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // All eleven lookups passed. The root must itself be a ScrollView, otherwise this cast
      // throws ClassCastException.
      return new ActivityMainBinding((ScrollView) rootView, connectButton, connectionStatusText,
          exportButton, licenseButton, logoImage, queueSummaryText, scanAusgabeButton,
          scanInventurButton, scanRuecknahmeButton, showQueueButton, titleText);
    }
    // getResourceName yields the full package:type/entry name for the id left over from the failed
    // lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
