/*
 * Wraps the web_container layout: a FrameLayout root holding a button and a WebViewContainer, kept
 * as final fields. The single-argument inflate delegates with no parent and no attach; the
 * three-argument form inflates, optionally adds the root to parent, and calls bind. bind resolves
 * the button first and then the container, throwing with the resource name of whichever is absent.
 */
package app.layout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.R;

import com.cyvofen.android_dependencies.webview.WebViewContainer;

public final class WebContainerBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final WebViewContainer webContainer;

  public WebContainerBinding(@NonNull FrameLayout rootView, @NonNull Button button,
      @NonNull WebViewContainer webContainer) {
    this.rootView = rootView;
    this.button = button;
    this.webContainer = webContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WebContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WebContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.web_container, parent, false);
    // Attachment happens here rather than inside inflate, so the view inflate returned is the
    // layout's own top view and can be handed to bind.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WebContainerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.button;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.web_view_container;
      WebViewContainer webContainer = ViewBindings.findChildViewById(rootView, id);
      if (webContainer == null) {
        break missingId;
      }

      // Requires a FrameLayout root; any other root type fails the cast.
      return new WebContainerBinding((FrameLayout) rootView, button, webContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
