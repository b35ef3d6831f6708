/*
 * Gives typed access to the views of the fragment_server_add layout, whose root is a
 * ConstraintLayout. Like FragmentSelectServerBinding, inflate inflates the layout and calls bind.
 * bind finds seven child views by id, in order, and builds the binding only when all of them are
 * present. Otherwise it throws a NullPointerException naming the first missing resource.
 */
package org.daldano.androidtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.daldano.androidtv.R;

public final class FragmentServerAddBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText address;

  @NonNull
  public final TextView addressLabel;

  /**
   * A Guideline is a constraint helper rather than visible content, but it is still a required
   * child: without it bind fails.
   */
  @NonNull
  public final Guideline center;

  @NonNull
  public final Button confirm;

  @NonNull
  public final TextView error;

  @NonNull
  public final Button karaboxConnect;

  @NonNull
  public final TextView title;

  private FragmentServerAddBinding(@NonNull ConstraintLayout rootView, @NonNull EditText address,
      @NonNull TextView addressLabel, @NonNull Guideline center, @NonNull Button confirm,
      @NonNull TextView error, @NonNull Button karaboxConnect, @NonNull TextView title) {
    this.rootView = rootView;
    this.address = address;
    this.addressLabel = addressLabel;
    this.center = center;
    this.confirm = confirm;
    this.error = error;
    this.karaboxConnect = karaboxConnect;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentServerAddBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentServerAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false; when attachToParent is true the view is added to
    // parent afterwards, so parent must not be null then.
    View root = inflater.inflate(R.layout.fragment_server_add, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentServerAddBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Example: if address and address_label are present but center is missing, the break happens
      // with id equal to R.id.center, and the message names that resource.
      id = R.id.address;
      EditText address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.address_label;
      TextView addressLabel = ViewBindings.findChildViewById(rootView, id);
      if (addressLabel == null) {
        break missingId;
      }

      id = R.id.center;
      Guideline center = ViewBindings.findChildViewById(rootView, id);
      if (center == null) {
        break missingId;
      }

      id = R.id.confirm;
      Button confirm = ViewBindings.findChildViewById(rootView, id);
      if (confirm == null) {
        break missingId;
      }

      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      id = R.id.karabox_connect;
      Button karaboxConnect = ViewBindings.findChildViewById(rootView, id);
      if (karaboxConnect == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout; any other root type throws a
      // ClassCastException here.
      return new FragmentServerAddBinding((ConstraintLayout) rootView, address, addressLabel, center,
          confirm, error, karaboxConnect, title);
    }
    // Reached only after a break, so id is the first view in lookup order that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
