/*
 * Binds the queue screen's layout, rooted at a LinearLayout, to twelve typed fields: filter chips
 * and their chip group, a list, a search field, count and empty-state texts, and two buttons.
 * inflate builds the tree from R.layout.activity_queue, optionally adds it to a parent, then
 * delegates to bind. bind searches for each child by id in a fixed order and constructs the
 * binding only if all twelve are found. If any is missing, it throws a NullPointerException naming
 * that id.
 */
package de.velderia.mobilescan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;

import de.velderia.mobilescan.R;

public final class ActivityQueueBinding implements ViewBinding {
  /**
   * Returned by getRoot; filled from bind's argument after a cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton clearQueueButton;

  /**
   * Each chip is held in its own field, separately from queueFilterGroup, so callers can reach a
   * chip directly without going through the group.
   */
  @NonNull
  public final Chip filterAll;

  @NonNull
  public final Chip filterAusgabe;

  @NonNull
  public final Chip filterInventur;

  @NonNull
  public final Chip filterOpen;

  @NonNull
  public final Chip filterRuecknahme;

  @NonNull
  public final TextView queueCountText;

  @NonNull
  public final TextView queueEmptyText;

  @NonNull
  public final ChipGroup queueFilterGroup;

  @NonNull
  public final RecyclerView queueList;

  @NonNull
  public final TextInputEditText queueSearchInput;

  @NonNull
  public final MaterialButton sortButton;

  /**
   * Only bind calls this, and only with views already checked for null, so every field of a
   * constructed binding is usable.
   */
  private ActivityQueueBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton clearQueueButton, @NonNull Chip filterAll, @NonNull Chip filterAusgabe,
      @NonNull Chip filterInventur, @NonNull Chip filterOpen, @NonNull Chip filterRuecknahme,
      @NonNull TextView queueCountText, @NonNull TextView queueEmptyText,
      @NonNull ChipGroup queueFilterGroup, @NonNull RecyclerView queueList,
      @NonNull TextInputEditText queueSearchInput, @NonNull MaterialButton sortButton) {
    this.rootView = rootView;
    this.clearQueueButton = clearQueueButton;
    this.filterAll = filterAll;
    this.filterAusgabe = filterAusgabe;
    this.filterInventur = filterInventur;
    this.filterOpen = filterOpen;
    this.filterRuecknahme = filterRuecknahme;
    this.queueCountText = queueCountText;
    this.queueEmptyText = queueEmptyText;
    this.queueFilterGroup = queueFilterGroup;
    this.queueList = queueList;
    this.queueSearchInput = queueSearchInput;
    this.sortButton = sortButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityQueueBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the root's layout_* attributes are not
    // applied against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQueueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated against parent for LayoutParams but not attached here. Attaching
    // happens just below, and a true attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_queue, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQueueBinding bind(@NonNull View rootView) {
    // Tracks the id under search so the code after the labeled block can name the view that was
    // missing.
    int id;
    // Each failed lookup leaves the block at once. With filterAll present but filterAusgabe
    // absent, id ends as R.id.filterAusgabe, and the remaining ten views are not looked up.
    missingId: {
      id = R.id.clearQueueButton;
      MaterialButton clearQueueButton = ViewBindings.findChildViewById(rootView, id);
      if (clearQueueButton == null) {
        break missingId;
      }

      id = R.id.filterAll;
      // findChildViewById looks below the root, so a chip is found whether or not it sits inside
      // another group in the layout.
      Chip filterAll = ViewBindings.findChildViewById(rootView, id);
      if (filterAll == null) {
        break missingId;
      }

      id = R.id.filterAusgabe;
      Chip filterAusgabe = ViewBindings.findChildViewById(rootView, id);
      if (filterAusgabe == null) {
        break missingId;
      }

      id = R.id.filterInventur;
      Chip filterInventur = ViewBindings.findChildViewById(rootView, id);
      if (filterInventur == null) {
        break missingId;
      }

      id = R.id.filterOpen;
      Chip filterOpen = ViewBindings.findChildViewById(rootView, id);
      if (filterOpen == null) {
        break missingId;
      }

      id = R.id.filterRuecknahme;
      Chip filterRuecknahme = ViewBindings.findChildViewById(rootView, id);
      if (filterRuecknahme == null) {
        break missingId;
      }

      id = R.id.queueCountText;
      TextView queueCountText = ViewBindings.findChildViewById(rootView, id);
      if (queueCountText == null) {
        break missingId;
      }

      id = R.id.queueEmptyText;
      TextView queueEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (queueEmptyText == null) {
        break missingId;
      }

      id = R.id.queueFilterGroup;
      ChipGroup queueFilterGroup = ViewBindings.findChildViewById(rootView, id);
      if (queueFilterGroup == null) {
        break missingId;
      }

      id = R.id.queueList;
      // The list is only located here; nothing in this binding sets its adapter or layout manager.
      RecyclerView queueList = ViewBindings.findChildViewById(rootView, id);
      if (queueList == null) {
        break missingId;
      }

      id = R.id.queueSearchInput;
      TextInputEditText queueSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (queueSearchInput == null) {
        break missingId;
      }

      id = R.id.sortButton;
      MaterialButton sortButton = ViewBindings.findChildViewById(rootView, id);
      if (sortButton == null) {
        break missingId;
      }

      // Reached after all twelve lookups succeeded. The layout's root must be a LinearLayout or
      // this cast throws ClassCastException.
      return new ActivityQueueBinding((LinearLayout) rootView, clearQueueButton, filterAll,
          filterAusgabe, filterInventur, filterOpen, filterRuecknahme, queueCountText,
          queueEmptyText, queueFilterGroup, queueList, queueSearchInput, sortButton);
    }
    // Converts the leftover numeric id into its package:type/entry name for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view ends bind with this exception, so no partially filled ActivityQueueBinding
    // can exist.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
