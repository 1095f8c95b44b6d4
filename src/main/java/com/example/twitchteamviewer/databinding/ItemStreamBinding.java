/*
 * Binds the views of the item_stream layout to typed fields, so callers reach each child without
 * repeated id lookups. The inflate overloads build the view tree and pass its root to bind. bind
 * looks up every required child by id in a fixed order. It either returns a binding that holds all
 * six children or throws, naming the first id it could not find.
 */
package com.example.twitchteamviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.twitchteamviewer.R;

public final class ItemStreamBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView gameName;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final ImageView profileImage;

  @NonNull
  public final TextView streamTitle;

  @NonNull
  public final TextView streamerName;

  @NonNull
  public final TextView viewerCount;

  private ItemStreamBinding(@NonNull ConstraintLayout rootView, @NonNull TextView gameName,
      @NonNull PlayerView playerView, @NonNull ImageView profileImage,
      @NonNull TextView streamTitle, @NonNull TextView streamerName, @NonNull TextView viewerCount) {
    this.rootView = rootView;
    this.gameName = gameName;
    this.playerView = playerView;
    this.profileImage = profileImage;
    this.streamTitle = streamTitle;
    this.streamerName = streamerName;
    this.viewerCount = viewerCount;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStreamBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStreamBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so parent only supplies layout params and the call
    // returns the item root rather than the parent; attaching is then done by hand with addView.
    View root = inflater.inflate(R.layout.item_stream, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStreamBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up, so after a break it still names the view that was
    // missing.
    int id;
    // Any null lookup breaks out to the throw below; only a complete set of views reaches the
    // return.
    missingId: {
      id = R.id.gameName;
      TextView gameName = ViewBindings.findChildViewById(rootView, id);
      if (gameName == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.profileImage;
      ImageView profileImage = ViewBindings.findChildViewById(rootView, id);
      if (profileImage == null) {
        break missingId;
      }

      id = R.id.streamTitle;
      TextView streamTitle = ViewBindings.findChildViewById(rootView, id);
      if (streamTitle == null) {
        break missingId;
      }

      id = R.id.streamerName;
      TextView streamerName = ViewBindings.findChildViewById(rootView, id);
      if (streamerName == null) {
        break missingId;
      }

      id = R.id.viewerCount;
      TextView viewerCount = ViewBindings.findChildViewById(rootView, id);
      if (viewerCount == null) {
        break missingId;
      }

      // The root itself must be a ConstraintLayout, or this cast fails.
      return new ItemStreamBinding((ConstraintLayout) rootView, gameName, playerView, profileImage,
          streamTitle, streamerName, viewerCount);
    }
    // Turns the numeric id into its resource name for the message, in the form
    // com.example.twitchteamviewer:id/viewerCount.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
