/*
 * Binds the horizontal_grid_browse layout. inflate creates the view tree, and bind looks up six
 * required views by id and keeps them in final fields for callers. bind fails with the resource
 * name of the first view it does not find. The root must be a RelativeLayout.
 */
package org.daldano.androidtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.daldano.androidtv.R;

/**
 * Holds a reference to every view with an id in horizontal_grid_browse. Every view is required.
 */
public final class HorizontalGridBrowseBinding implements ViewBinding {
  /**
   * The layout's top view, handed out by getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView counter;

  @NonNull
  public final LinearLayout infoRow;

  @NonNull
  public final FrameLayout rowsFragment;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout toolBar;

  private HorizontalGridBrowseBinding(@NonNull RelativeLayout rootView, @NonNull TextView counter,
      @NonNull LinearLayout infoRow, @NonNull FrameLayout rowsFragment,
      @NonNull TextView statusText, @NonNull TextView title, @NonNull LinearLayout toolBar) {
    this.rootView = rootView;
    this.counter = counter;
    this.infoRow = infoRow;
    this.rowsFragment = rowsFragment;
    this.statusText = statusText;
    this.title = title;
    this.toolBar = toolBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HorizontalGridBrowseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent with attachToParent false still gives the view the parent's
    // layout parameters; it is added only when asked, so bind sees the same tree either way.
    View root = inflater.inflate(R.layout.horizontal_grid_browse, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HorizontalGridBrowseBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so when the block is left early it holds the id that was not
    // found; lookups run in a fixed order, and the first missing view is the one reported.
    int id;
    missingId: {
      id = R.id.counter;
      // findChildViewById searches the views below rootView, not rootView itself.
      TextView counter = ViewBindings.findChildViewById(rootView, id);
      if (counter == null) {
        break missingId;
      }

      id = R.id.info_row;
      LinearLayout infoRow = ViewBindings.findChildViewById(rootView, id);
      if (infoRow == null) {
        break missingId;
      }

      id = R.id.rows_fragment;
      FrameLayout rowsFragment = ViewBindings.findChildViewById(rootView, id);
      if (rowsFragment == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.tool_bar;
      LinearLayout toolBar = ViewBindings.findChildViewById(rootView, id);
      if (toolBar == null) {
        break missingId;
      }

      // Reached only when all six views were found; the cast throws ClassCastException if the root
      // is not a RelativeLayout.
      return new HorizontalGridBrowseBinding((RelativeLayout) rootView, counter, infoRow,
          rowsFragment, statusText, title, toolBar);
    }
    // getResourceName gives the full package:id/name form, for example ending in id/status_text
    // when status_text is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
