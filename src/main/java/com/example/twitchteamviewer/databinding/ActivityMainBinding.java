/*
 * Gives typed access to the activity_main layout's root, spinner, no-streams text and pager.
 * inflate() inflates the layout and passes the root to bind(), which looks up each child by ID and
 * throws, naming the first missing ID. bind() casts the root to FrameLayout, so the layout's root
 * must be one.
 */
package com.example.twitchteamviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.example.twitchteamviewer.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar loadingProgress;

  @NonNull
  public final TextView noStreamsText;

  @NonNull
  public final ViewPager2 viewPager;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull ProgressBar loadingProgress,
      @NonNull TextView noStreamsText, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.loadingProgress = loadingProgress;
    this.noStreamsText = noStreamsText;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is never attached here, even when attachToParent is true. The parent still
    // supplies layout params, and the call returns the layout root instead of the parent; the root
    // is added by hand below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // attachToParent may only be true with a non-null parent, because addView is called on parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // id is declared outside the labelled block, so after a break it still holds the first lookup
    // that found nothing. For example, if the progress bar is found but the text is not, it holds
    // R.id.noStreamsText.
    missingId: {
      id = R.id.loadingProgress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.noStreamsText;
      TextView noStreamsText = ViewBindings.findChildViewById(rootView, id);
      if (noStreamsText == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // If the root is not a FrameLayout, this cast throws ClassCastException instead of the
      // NullPointerException below.
      return new ActivityMainBinding((FrameLayout) rootView, loadingProgress, noStreamsText,
          viewPager);
    }
    // getResourceName turns the numeric ID into a readable name of the form package:id/name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
