/*
 * Wraps the video_player layout, exposing its constraint-layout root, a thumbnail, a warning image
 * with its divider, a media3 PlayerView and a progress bar as final fields. inflate builds the
 * layout unattached, adds it to the parent only when asked, and passes the root to bind. bind
 * resolves the five children by id in a fixed order; any gap ends the search and produces an
 * exception naming that id, so bind never returns a binding with a child missing.
 */
package app.layout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.R;

public final class VideoPlayerBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView thumbnail;

  @NonNull
  public final ImageView warning;

  @NonNull
  public final View warningDivider;

  @NonNull
  public final PlayerView player;

  @NonNull
  public final ProgressBar progressBar;

  public VideoPlayerBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView thumbnail,
      @NonNull ImageView warning, @NonNull View warningDivider, @NonNull PlayerView player,
      @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.thumbnail = thumbnail;
    this.warning = warning;
    this.warningDivider = warningDivider;
    this.player = player;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VideoPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout params fitted to parent;
    // addView below performs the attach only when attachToParent is true, which then needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.video_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideoPlayerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.thumbnail;
      ImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      id = R.id.warning;
      ImageView warning = ViewBindings.findChildViewById(rootView, id);
      if (warning == null) {
        break missingId;
      }

      id = R.id.warning_divider;
      // Typed as plain View, so the divider can be any kind of view in the layout.
      View warningDivider = ViewBindings.findChildViewById(rootView, id);
      if (warningDivider == null) {
        break missingId;
      }

      id = R.id.player;
      PlayerView player = ViewBindings.findChildViewById(rootView, id);
      if (player == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      return new VideoPlayerBinding((ConstraintLayout) rootView, thumbnail, warning, warningDivider,
          player, progressBar);
    }
    // For example, if thumbnail and warning are found but warning_divider is not, id still holds
    // R.id.warning_divider and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
