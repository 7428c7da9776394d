/*
 * Hosts a web page in an activity that is configured entirely through intent extras. createIntent
 * packs a WebViewOption, the initial URL, a UIConfig whose safe-area and orientation fields it
 * overwrites from the open parameters, and an AppBarOption. onCreate reads these back, falling
 * back to defaults when one is absent, hands them with a shared PlatformHandler bridge to the web
 * container, and loads the URL. Orientation and system UI mode are applied asynchronously in
 * setUpUI, and onDestroy restores them before releasing the bridge and container. Back presses are
 * first offered to the page's script, which can veto navigation.
 */
package com.cyvofen.android_dependencies.webview

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import api.ApiEventHandler
import com.cyvofen.android_dependencies.BaseActivity
import com.cyvofen.android_dependencies.webview.Ext.invokeChannelMethod
import com.cyvofen.android_dependencies.webview.apis.system.OpenInWebViewParam
import com.cyvofen.android_dependencies.webview.types.ApiEvent
import com.cyvofen.android_dependencies.webview.types.AppBarOption
import com.cyvofen.android_dependencies.webview.types.SafeAreaConfig
import com.cyvofen.android_dependencies.webview.types.UIConfig
import com.cyvofen.android_dependencies.webview.types.WebViewOption
import io.flutter.embedding.engine.systemchannels.PlatformChannel
import kotlinx.coroutines.launch
import app.layout.WebContainerBinding
import app.lifecycle.AppContextHolder
import app.platform.PlatformHandler
import app.serialization.Logger
import unnamed.ColorAlphaHelper
import app.webview.TypedValueCallback

class WebViewActivity : BaseActivity(), ApiEventHandler {
    companion object {
        const val TAG = "Tag_WebViewActivity"
        const val EXTRA_WEBVIEW_OPTIONS = "extra_webview_options"
        const val EXTRA_INITIAL_URL = "extra_initial_url"
        const val EXTRA_UI_CONFIG = "extra_ui_config"
        const val EXTRA_APPBAR_OPTION = "extra_appbar_option"

        /**
         * The passed uiConfig is mutated as well as serialized, so the caller's object ends up
         * with the safe-area and orientation values chosen here.
         */
        fun createIntent(
            context: Context,
            webViewOptions: WebViewOption?,
            openInWebViewParam: OpenInWebViewParam,
            uiConfig: UIConfig,
        ): Intent {
            return Intent(context, WebViewActivity::class.java).apply {
                if (webViewOptions != null) {
                    putExtra(EXTRA_WEBVIEW_OPTIONS, webViewOptions)
                }
                putExtra(EXTRA_INITIAL_URL, openInWebViewParam.url)
                // A null inSafeArea counts as true, so only an explicit false removes safe areas.
                if (openInWebViewParam.inSafeArea == false) {
                    uiConfig.safeAreaConfig = SafeAreaConfig.NONE
                } else {
                    uiConfig.safeAreaConfig = SafeAreaConfig.ALL
                }
                // The same null-as-true rule applies: the navigation bar and back icon are hidden
                // only when explicitly false.
                val navigationBar = (openInWebViewParam.navigationBar != false)
                val showBackIcon = (openInWebViewParam.showBackIcon != false)
                putExtra(
                    EXTRA_APPBAR_OPTION, AppBarOption(
                        navigationBar,
                        staticTitle = openInWebViewParam.staticTitle,
                        showIcon = showBackIcon,
                        showLeftCloseAction = openInWebViewParam.showLeftCloseAction,
                        showRightCloseAction = openInWebViewParam.showRightCloseAction
                    )
                )

                // Orientation is copied only when given; otherwise uiConfig keeps its own value.
                openInWebViewParam.initialOrientation?.let {
                    uiConfig.initialOrientation = it
                }

                putExtra(EXTRA_UI_CONFIG, uiConfig)
            }
        }
    }

    private lateinit var binding: WebContainerBinding
    lateinit var webViewOptions: WebViewOption
        private set
    private lateinit var uiConfig: UIConfig
    private lateinit var appbarOption: AppBarOption
    var autoOrientation: Boolean = false
        private set

    /**
     * Created lazily with this activity. The same instance goes to the container in onCreate and
     * is reset, reconfigured and released by the lifecycle methods here.
     */
    private val bridge: PlatformHandler by lazy { PlatformHandler(this) }

    /**
     * Both refresh and onResume reset the bridge after the superclass has handled the call.
     */
    override fun refresh() {
        super.refresh()
        bridge.reset()
    }

    override fun onResume() {
        super.onResume()
        bridge.reset()
    }

    /**
     * Forwards the event to the `WebViewContainer`.
     */
    override fun dispatchEvent(event: ApiEvent<Any>) {
        binding.webContainer.handleEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = WebContainerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 1. Custom UI
        uiConfig = if (intent.hasExtra(EXTRA_UI_CONFIG)) {
            intent.getSerializableExtra(EXTRA_UI_CONFIG) as UIConfig
        } else {
            UIConfig()
        }
        Logger.debug(TAG, "uiConfig: $uiConfig")
        // setUpUI suspends on a channel call, so it runs in the lifecycle scope while onCreate
        // goes on to set up the container and load the page. Orientation and UI mode may therefore
        // be applied after loading starts, and autoOrientation stays false until then.
        lifecycleScope.launch {
            setUpUI()
        }

        // 2. WebView options; without them (createIntent with null options) the fields stay empty
        webViewOptions = intent.getSerializableExtra(EXTRA_WEBVIEW_OPTIONS) as? WebViewOption
            ?: WebViewOption("", "", "", "", false, null)
        Logger.debug(TAG, "webViewOptions: $webViewOptions")

        // 3. AppBar options
        appbarOption =
            (intent.getSerializableExtra(EXTRA_APPBAR_OPTION) as? AppBarOption)
                ?: AppBarOption()

        // 4. Setup web container
        binding.webContainer.setup(webViewOptions, uiConfig, appbarOption, bridge)

        // 5. Load initial url
        binding.webContainer.loadUrl(intent.getStringExtra(EXTRA_INITIAL_URL) ?: "about:blank")
    }

    /**
     * Undoes orientation and UI mode before the superclass teardown. Portrait is forced back
     * unless auto-rotation was enabled, and the mode saved in prevUiMode is restored, with
     * edge-to-edge used when none was saved.
     */
    override fun onDestroy() {
        if (!autoOrientation) {
            bridge.lockPortrait()
        }
        uiConfig.prevUiMode?.run {
            bridge.setSystemUiMode(this)
        } ?: bridge.setSystemUiMode(PlatformChannel.SystemUiMode.EDGE_TO_EDGE)
        super.onDestroy()
        Logger.debug(TAG, "onDestroy")
        // The bridge and container are released last, after the restoring calls above have gone
        // through the bridge.
        bridge.release()
        binding.webContainer.release()
    }

    /**
     * super.onBackPressed is not called; going back or finishing happens only through the
     * container once the script result arrives.
     */
    @SuppressLint("MissingSuper")
    override fun onBackPressed() {
        if (this.isDestroyed || this.isFinishing) {
            return
        }

        val appWebView = binding.webContainer.appWebView ?: return

        // The script calls the page's onPagePopCallback if it exists and yields its return value;
        // when the callback is missing, the && chain yields a falsy value rather than "intercept".
        appWebView.evaluateJavascript(
            """
            window.capAppInfo && typeof window.capAppInfo.onPagePopCallback === "function" && window.capAppInfo.onPagePopCallback()
        """.trimIndent(),
            object : TypedValueCallback<String>() {
                override fun onValueParsed(parsedValue: String?) {
                    // The callback runs asynchronously, so the activity may have closed since the
                    // press.
                    if (isDestroyed || isFinishing) return
                    // Navigation proceeds unless the page returned exactly "intercept"; when
                    // isReviewing is true the page's veto is ignored.
                    if (webViewOptions.isReviewing || parsedValue != "intercept") {
                        binding.webContainer.goBackOrFinish()
                    }
                }
            }
        )
    }

    /**
     * Returns the container's web view, or null if it has none.
     */
    fun getAppWebView(): AppWebView? {
        return binding.webContainer.appWebView
    }

    private suspend fun setUpUI() {
        Logger.debug(TAG, "setUpUI")

        val nativeChannel = AppContextHolder.nativeChannel
        // Auto-rotation needs both a true answer from the native channel, where null or false
        // disables it, and the ColorAlphaHelper check on this activity.
        autoOrientation = (nativeChannel.invokeChannelMethod<Boolean>("allowAutoOrientation") == true)
                && ColorAlphaHelper.isRotationAllowed(this@WebViewActivity)

        Logger.debug(TAG, "autoOrientation: $autoOrientation")
        Logger.debug(TAG, "initialOrientation: ${uiConfig.initialOrientation}")

        // An initial landscape request wins over auto-rotation, and portrait lock is the fallback.
        // For example, initialOrientation landscape with autoOrientation true still yields fixed
        // SCREEN_ORIENTATION_LANDSCAPE.
        when {
            uiConfig.initialOrientation == OpenInWebViewParam.INITIAL_ORIENTATION_LAND -> {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            }
            autoOrientation -> {
                bridge.setOrientations(PlatformChannel.DeviceOrientation.entries)
            }
            else -> {
                bridge.lockPortrait()
            }
        }

        // A hidden status bar means immersive mode, otherwise edge-to-edge; the chosen mode is
        // recorded in currentUiMode.
        if (!uiConfig.statusBar) {
            val mode = PlatformChannel.SystemUiMode.IMMERSIVE
            bridge.setSystemUiMode(mode)
            uiConfig.currentUiMode = mode
        } else {
            val mode = PlatformChannel.SystemUiMode.EDGE_TO_EDGE
            bridge.setSystemUiMode(mode)
            uiConfig.currentUiMode = mode
        }
        // Applied in both modes: a transparent status bar with DARK icon brightness.
        bridge.setSystemChromeStyle(
            mapOf(
                "statusBarColor" to Color.TRANSPARENT,
                "statusBarIconBrightness" to "DARK"
            )
        )
    }
}
