/*
 * Gives typed access to the views of the fragment_select_server layout. The inflate methods
 * inflate that layout and hand its root to bind. bind looks up thirteen child views by resource
 * id, in a fixed order, and passes them with the root to the private constructor. If any lookup
 * returns null, bind stops at that view and throws a NullPointerException naming its resource, so
 * a returned binding has every field set. The root must be a LinearLayout, because bind casts it.
 */
package org.daldano.androidtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.daldano.androidtv.R;

public final class FragmentSelectServerBinding implements ViewBinding {
  /**
   * The layout's root view, kept private and exposed only through getRoot; the public fields below
   * are views found inside it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView appVersion;

  @NonNull
  public final TextView discoveryNoneFound;

  @NonNull
  public final ProgressBar discoveryProgressIndicator;

  @NonNull
  public final RecyclerView discoveryServers;

  @NonNull
  public final TextView discoveryTitle;

  @NonNull
  public final Button enterServerAddress;

  @NonNull
  public final Button karaboxConnect;

  @NonNull
  public final ComposeView notifications;

  @NonNull
  public final Button retryDiscovery;

  @NonNull
  public final RecyclerView storedServers;

  @NonNull
  public final TextView storedServersTitle;

  @NonNull
  public final TextView welcomeContent;

  @NonNull
  public final TextView welcomeTitle;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private FragmentSelectServerBinding(@NonNull LinearLayout rootView, @NonNull TextView appVersion,
      @NonNull TextView discoveryNoneFound, @NonNull ProgressBar discoveryProgressIndicator,
      @NonNull RecyclerView discoveryServers, @NonNull TextView discoveryTitle,
      @NonNull Button enterServerAddress, @NonNull Button karaboxConnect,
      @NonNull ComposeView notifications, @NonNull Button retryDiscovery,
      @NonNull RecyclerView storedServers, @NonNull TextView storedServersTitle,
      @NonNull TextView welcomeContent, @NonNull TextView welcomeTitle) {
    this.rootView = rootView;
    this.appVersion = appVersion;
    this.discoveryNoneFound = discoveryNoneFound;
    this.discoveryProgressIndicator = discoveryProgressIndicator;
    this.discoveryServers = discoveryServers;
    this.discoveryTitle = discoveryTitle;
    this.enterServerAddress = enterServerAddress;
    this.karaboxConnect = karaboxConnect;
    this.notifications = notifications;
    this.retryDiscovery = retryDiscovery;
    this.storedServers = storedServers;
    this.storedServersTitle = storedServersTitle;
    this.welcomeContent = welcomeContent;
    this.welcomeTitle = welcomeTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSelectServerBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the view is inflated without layout parameters from a
    // parent and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSelectServerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and attaches by hand below; a non-null parent still
    // supplies layout parameters for the root.
    View root = inflater.inflate(R.layout.fragment_select_server, parent, false);
    if (attachToParent) {
      // Requires parent to be non-null whenever attachToParent is true, or this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSelectServerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // id is set before each lookup so that, after a break, it still holds the id of the view
      // that was not found.
      id = R.id.app_version;
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      id = R.id.discovery_none_found;
      TextView discoveryNoneFound = ViewBindings.findChildViewById(rootView, id);
      if (discoveryNoneFound == null) {
        break missingId;
      }

      id = R.id.discovery_progress_indicator;
      ProgressBar discoveryProgressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (discoveryProgressIndicator == null) {
        break missingId;
      }

      id = R.id.discovery_servers;
      RecyclerView discoveryServers = ViewBindings.findChildViewById(rootView, id);
      if (discoveryServers == null) {
        break missingId;
      }

      id = R.id.discovery_title;
      TextView discoveryTitle = ViewBindings.findChildViewById(rootView, id);
      if (discoveryTitle == null) {
        break missingId;
      }

      id = R.id.enter_server_address;
      Button enterServerAddress = ViewBindings.findChildViewById(rootView, id);
      if (enterServerAddress == null) {
        break missingId;
      }

      id = R.id.karabox_connect;
      Button karaboxConnect = ViewBindings.findChildViewById(rootView, id);
      if (karaboxConnect == null) {
        break missingId;
      }

      id = R.id.notifications;
      // The lookup searches only by id, so a view with the right id but a different class fails at
      // this generic assignment with a ClassCastException, not with the missing-view message.
      ComposeView notifications = ViewBindings.findChildViewById(rootView, id);
      if (notifications == null) {
        break missingId;
      }

      id = R.id.retry_discovery;
      Button retryDiscovery = ViewBindings.findChildViewById(rootView, id);
      if (retryDiscovery == null) {
        break missingId;
      }

      id = R.id.stored_servers;
      RecyclerView storedServers = ViewBindings.findChildViewById(rootView, id);
      if (storedServers == null) {
        break missingId;
      }

      id = R.id.stored_servers_title;
      TextView storedServersTitle = ViewBindings.findChildViewById(rootView, id);
      if (storedServersTitle == null) {
        break missingId;
      }

      id = R.id.welcome_content;
      TextView welcomeContent = ViewBindings.findChildViewById(rootView, id);
      if (welcomeContent == null) {
        break missingId;
      }

      id = R.id.welcome_title;
      TextView welcomeTitle = ViewBindings.findChildViewById(rootView, id);
      if (welcomeTitle == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeeded; the cast throws a ClassCastException if
      // the layout's root is not a LinearLayout.
      return new FragmentSelectServerBinding((LinearLayout) rootView, appVersion,
          discoveryNoneFound, discoveryProgressIndicator, discoveryServers, discoveryTitle,
          enterServerAddress, karaboxConnect, notifications, retryDiscovery, storedServers,
          storedServersTitle, welcomeContent, welcomeTitle);
    }
    // Example: if the first four views are found but discovery_title is absent, id still holds
    // R.id.discovery_title here, and getResourceName turns it into the full resource name used in
    // the message. getResourceName throws Resources.NotFoundException if the id is unknown to
    // these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
