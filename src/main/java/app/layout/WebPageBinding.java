/*
 * Collects the app bar, network error view and safe-area view of the web_page layout into final
 * fields. inflate requires a parent, inflates the layout directly into it and calls bind on that
 * parent, so the parent serves as the root that getRoot returns. bind checks the three ids in
 * order, app_bar, error_view, safe_area, and throws on the first absent one, so callers get either
 * a full binding or an exception.
 */
package app.layout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.R;

import com.cyvofen.android_dependencies.webview.views.AppBarView;
import com.cyvofen.android_dependencies.webview.views.NetworkErrorView;
import com.cyvofen.android_dependencies.webview.views.SafeAreaView;

public final class WebPageBinding implements ViewBinding {
  @NonNull
  public final View rootView;

  @NonNull
  public final AppBarView appBar;

  @NonNull
  public final NetworkErrorView errorView;

  @NonNull
  public final SafeAreaView safeArea;

  public WebPageBinding(@NonNull View rootView, @NonNull AppBarView appBar,
      @NonNull NetworkErrorView errorView, @NonNull SafeAreaView safeArea) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.errorView = errorView;
    this.safeArea = safeArea;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static WebPageBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // bind searches parent, so the layout has to be attached to it first for the lookups to see
    // its views.
    inflater.inflate(R.layout.web_page, parent);
    return bind(parent);
  }

  @NonNull
  public static WebPageBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.app_bar;
      AppBarView appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.error_view;
      NetworkErrorView errorView = ViewBindings.findChildViewById(rootView, id);
      if (errorView == null) {
        break missingId;
      }

      id = R.id.safe_area;
      SafeAreaView safeArea = ViewBindings.findChildViewById(rootView, id);
      if (safeArea == null) {
        break missingId;
      }

      // No cast is applied to the root here, so any view that contains the three children can
      // serve as the root.
      return new WebPageBinding(rootView, appBar, errorView, safeArea);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
