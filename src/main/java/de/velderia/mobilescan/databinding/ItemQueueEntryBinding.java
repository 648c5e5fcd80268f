/*
 * Binds the queue row layout: a LinearLayout root holding a delete ImageButton and two TextViews.
 * The inflate overloads build R.layout.item_queue_entry, optionally attach it, and pass the root
 * to bind. Bind checks queueRowDelete, then queueRowDetail, then queueRowText, and throws a
 * NullPointerException naming the first one not found.
 */
package de.velderia.mobilescan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.velderia.mobilescan.R;

public final class ItemQueueEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton queueRowDelete;

  @NonNull
  public final TextView queueRowDetail;

  @NonNull
  public final TextView queueRowText;

  /**
   * Reached only from bind once all three lookups are non-null.
   */
  private ItemQueueEntryBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton queueRowDelete, @NonNull TextView queueRowDetail,
      @NonNull TextView queueRowText) {
    this.rootView = rootView;
    this.queueRowDelete = queueRowDelete;
    this.queueRowDetail = queueRowDetail;
    this.queueRowText = queueRowText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQueueEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQueueEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always deferred to the addView call below, so bind works on the row's own
    // root. Rows built for a list are usually created with attachToParent false, and the list then
    // adds them itself.
    View root = inflater.inflate(R.layout.item_queue_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQueueEntryBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be reported by name.
    int id;
    // Breaking out leaves id set to the view that was not found. If only queueRowText is missing,
    // the error names that ID even though the first two lookups succeeded.
    missingId: {
      id = R.id.queueRowDelete;
      ImageButton queueRowDelete = ViewBindings.findChildViewById(rootView, id);
      if (queueRowDelete == null) {
        break missingId;
      }

      id = R.id.queueRowDetail;
      TextView queueRowDetail = ViewBindings.findChildViewById(rootView, id);
      if (queueRowDetail == null) {
        break missingId;
      }

      id = R.id.queueRowText;
      TextView queueRowText = ViewBindings.findChildViewById(rootView, id);
      if (queueRowText == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with a ClassCastException after the
      // lookups pass.
      return new ItemQueueEntryBinding((LinearLayout) rootView, queueRowDelete, queueRowDetail,
          queueRowText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
