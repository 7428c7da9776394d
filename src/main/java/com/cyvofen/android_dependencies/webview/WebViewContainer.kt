/*
 * A FrameLayout that hosts an AppWebView inside a safe-area view below an app bar, and acts as an
 * ApiEventHandler that turns web page events into native actions. setup must run first: it fills
 * the lateinit options and builds the web view through refreshViewState. loadUrl may come before
 * or after, because the URL is stored and replayed into each newly built web view. The error flag
 * ties the page callbacks to the view. A load error, a gone render process or a page that never
 * reports ready sets it, which removes and disposes the web view, and the error view's reload
 * clears it and builds a fresh one. Events are matched to the web view by hash code and dispatched
 * to handlers that parse JSON strings or typed params and call platformHandler, StatusBarHelper,
 * FlutterBoost or new WebViewActivity intents.
 */
package com.cyvofen.android_dependencies.webview

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.cyvofen.android_dependencies.utils.CommonUtil
import com.cyvofen.android_dependencies.webview.apis.system.NativePageName
import com.cyvofen.android_dependencies.webview.apis.system.OpenInWebViewParam
import com.cyvofen.android_dependencies.webview.apis.system.OpenNativePageParam
import com.cyvofen.android_dependencies.webview.types.ApiEvent
import com.cyvofen.android_dependencies.webview.types.AppBarOption
import com.cyvofen.android_dependencies.webview.types.EventType
import com.cyvofen.android_dependencies.webview.types.SafeAreaConfig
import com.cyvofen.android_dependencies.webview.types.UIConfig
import com.cyvofen.android_dependencies.webview.types.WebViewOption
import com.cyvofen.plugin.common.orientation.NativeOrientation
import com.idlefish.flutterboost.FlutterBoost
import com.idlefish.flutterboost.FlutterBoostRouteOptions
import app.R
import app.lifecycle.AppContextHolder
import app.lifecycle.RouteNames
import app.layout.WebPageBinding
import app.orientation.OrientationDetector
import app.platform.PlatformHandler
import app.serialization.Logger
import app.serialization.SerializationUtil
import app.webview.PageCallbacks
import app.webview.TypedValueCallback
import statusbar.StatusBarHelper
import unnamed.ColorAlphaHelper
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import api.ApiEventHandler
import org.json.JSONObject

class WebViewContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), ApiEventHandler {

    /**
     * Inflating with this container as the root attaches the layout at once, and the binding
     * exposes appBar, safeArea and errorView.
     */
    private val binding = WebPageBinding.bind(
        LayoutInflater.from(context).inflate(R.layout.web_page, this)
    )

    /**
     * These lateinit fields are assigned only in setup, so any method that reads them before setup
     * throws UninitializedPropertyAccessException.
     */
    lateinit var webViewOptions: WebViewOption
    private lateinit var uiConfig: UIConfig
    private lateinit var appbarOption: AppBarOption
    private lateinit var platformHandler: PlatformHandler

    /**
     * The last accepted URL, kept even while no web view exists, so a rebuilt web view can load it
     * again.
     */
    private var url: String = ""

    // Changing the error state rebuilds or tears down the web view
    private var error = false
        set(value) {
            // Assigning the same value does nothing, so repeated errors do not rebuild twice; the
            // field is set before refreshViewState because the launched coroutine reads it.
            if (field == value) return
            field = value
            refreshViewState()
        }

    /**
     * Null before setup, while in the error state and after release; only this class can replace
     * it.
     */
    var appWebView: AppWebView? = null
        private set

    private fun setStatusBarDark(data: Any?) {
        // data must be a JSON string such as {"dark":true}, and the cast throws for anything else;
        // a missing or non-boolean "dark" returns with no change.
        val text = data as String
        val json = JSONObject(text)
        val dark = json.opt("dark") as? Boolean ?: return
        // The two values are set opposite to each other: dark=true gives icon brightness DARK and
        // bar brightness LIGHT.
        platformHandler.setSystemChromeStyle(
            mapOf(
                "statusBarIconBrightness" to if (dark) "DARK" else "LIGHT",
                "statusBarBrightness" to if (dark) "LIGHT" else "DARK",
            )
        )
    }

    fun loadUrl(url: String) {
        // Empty strings and the URL already stored are ignored.
        if (url.isEmpty() || url == this.url) return
        this.url = url
        appWebView?.loadUrl(url)
    }

    private fun applySafeArea() {
        binding.safeArea.left = uiConfig.safeAreaConfig.left
        binding.safeArea.top = uiConfig.safeAreaConfig.top
        binding.safeArea.right = uiConfig.safeAreaConfig.right
        binding.safeArea.bottom = uiConfig.safeAreaConfig.bottom
    }

    fun refreshViewState() {
        // If no lifecycle owner is found, nothing happens; otherwise the swap runs later in that
        // scope, not within this call.
        with(Ext) { findLifecycleOwner() }?.lifecycleScope?.launch {
            ColorAlphaHelper.setVisible(binding.errorView, !error)

            if (!error) {
                // Height 0, with the top constrained to the app bar's bottom and the bottom to the
                // parent, makes the web view fill the space below the app bar.
                appWebView = AppWebView.create(context, webViewOptions, clientCallbacks)?.apply {
                    layoutParams = ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        0
                    ).apply {
                        topToBottom = binding.appBar.id
                        bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                    }
                    binding.appBar.webView = this
                    // Replays the stored URL, so a web view rebuilt after reload shows the same
                    // page again.
                    if (this@WebViewContainer.url.isNotEmpty()) loadUrl(this@WebViewContainer.url)
                }

                binding.safeArea.addView(appWebView)

            } else {
                // The web view is removed from the safe area before dispose, and clearCache(true)
                // also drops disk-cached files, so the next build starts without cached content.
                appWebView?.let {
                    binding.safeArea.removeView(it)
                    it.dispose()
                    it.clearCache(true)
                    appWebView = null

                    // The result of the Flutter call is only logged.
                    val resp = Ext.invokeFlutterApi("frontendDetection", null)
                    Logger.debug(TAG, "frontendDetection: $resp")
                }
            }
        }
    }

    fun setup(
        webViewOptions: WebViewOption,
        uiConfig: UIConfig,
        appBarOption: AppBarOption,
        platformHandler: PlatformHandler
    ) {
        this.webViewOptions = webViewOptions
        this.uiConfig = uiConfig
        this.appbarOption = appBarOption
        this.platformHandler = platformHandler

        // The app bar and safe area are applied first; the web view is built last because
        // refreshViewState reads webViewOptions.
        updateAppBar()
        applySafeArea()

        // Reload only flips the flag; the error setter does the rebuild through refreshViewState.
        binding.errorView.onReload = {
            error = false
        }

        refreshViewState()
    }

    fun updateAppBar() {
        binding.appBar.setOptions(appbarOption, webViewOptions)
    }

    fun goBackOrFinish() {
        // Does nothing while no web view exists, for example in the error state.
        val appWebView = appWebView ?: return

        if (appWebView.canGoBack()) {
            appWebView.goBack()
            // The back icon is refreshed because the history depth has just changed.
            binding.appBar.updateBackIcon()
        } else {
            finishActivity()
        }
    }

    private fun finishActivity() {
        getActivity()?.finish()
    }

    fun updateSafeAreaConfig(config: SafeAreaConfig) {
        // The whole config object is replaced, then all four edges are applied again.
        uiConfig = uiConfig.copy(safeAreaConfig = config)
        applySafeArea()
    }

    override fun handleEvent(event: ApiEvent<Any>) {
        val webView = appWebView ?: return
        val activity = context as? Activity ?: return

        // Events aimed at another web view's hash code are ignored, as are all events when there
        // is no web view or the context is not an Activity.
        if (event.target != webView.hashCode()) return

        when (event.type) {
            EventType.appBar -> handleAppBar(event.data, webView)

            EventType.webViewConfig -> setWebViewConfig(event.data, webView)

            EventType.navigatorPop -> {
                activity.finish()
            }

            EventType.tryHistoryPop -> {
                goBackOrFinish()
            }

            EventType.logout -> {
                AppContextHolder.nativeChannel.invokeMethod("navigateToLogin", null)
            }

            EventType.openNativePage -> {
                openNativePage(event.data)
            }

            EventType.lockOrientation -> {
                lockOrientation(event.data, activity)
            }

            EventType.changeStatusBarState -> {
                // The returned mode is stored so that web pages opened later through openInWebView
                // or navigateReplace inherit it.
                val mode = platformHandler.applySystemUiState(event.data as String)
                uiConfig.currentUiMode = mode
            }

            EventType.changeSafeArea -> {
                changeSafeArea(event.data, activity)
            }

            EventType.changeOrientation -> {
                platformHandler.applyRotationAngle(event.data as String)
            }

            EventType.setStatusBarDark -> {
                setStatusBarDark(event.data)
            }

            EventType.openInWebView -> {
                openInWebView(event.data)
            }

            EventType.navigatorReplace -> {
                navigateReplace(event.data)
            }

            else -> {
                Logger.debug(TAG, "unknown event: $event")
            }
        }
    }

    private fun getActivity(): Activity? = context as? Activity

    /**
     * Every call forces visible=true. "white" gives white text, while any other value or a missing
     * key gives black. bgColor defaults to "#ffffff", and parseColor throws on an unparseable
     * color. The title defaults to "". The lambda then refreshes the title from the web view.
     */
    private fun handleAppBar(data: Any?, webView: AppWebView) {
        val text = data as String
        val json = JSONObject(text)

        appbarOption = appbarOption.copy(
            visible = true,
            color = when (json.optString("color", "black")) {
                "white" -> Color.WHITE
                else -> Color.BLACK
            },
            bgColor = Color.parseColor(json.optString("bgColor", "#ffffff")),
            staticTitle = json.optString("title", ""),
        )

        binding.appBar.setOptions(appbarOption) {
            binding.appBar.onReceivedTitle(webView)
        }
    }

    private fun lockOrientation(data: Any?, activity: Activity) {
        val text = data as String
        val json = JSONObject(text)
        // Acts only when "lock" is present, and getBoolean throws if it is not a boolean. true
        // pins the current orientation unless it is Unknown; false restores the earlier setting.
        if (json.has("lock")) {
            val lock = json.getBoolean("lock")
            if (lock) {
                val orientation = OrientationDetector().detectOrientation(activity)
                if (orientation != NativeOrientation.Unknown) {
                    platformHandler.setOrientations(listOf(with(Ext) { orientation.toDeviceOrientation() }))
                }
            } else {
                platformHandler.restoreOrientation()
            }
        }
    }

    /**
     * A boolean "bottom" toggles the bottom inset, and a missing one keeps the current value; an
     * empty or missing bottomColor stores null. Examples: {} or {"bottom":true} apply a white
     * bottom color, while {"bottom":false} or {"bottomColor":"#000000"} clear it.
     */
    private fun changeSafeArea(data: Any?, activity: Activity) {
        val text = data as String
        val json = JSONObject(text)
        val noSafe = json.opt("bottom") as? Boolean
        val bottom = json.opt("bottom") as? Boolean ?: uiConfig.safeAreaConfig.bottom
        binding.safeArea.bottom = bottom
        val colorText = json.opt("bottomColor") as? String
        val color = if (colorText.isNullOrEmpty()) null else Color.parseColor(colorText)
        uiConfig.safeAreaConfig.bottomColor = color
        if (colorText == null && noSafe != false) {
            StatusBarHelper.applyBottomColor(activity, Color.WHITE)
        } else {
            StatusBarHelper.clearBottomColor(activity)
        }
    }

    private fun setWebViewConfig(data: Any?, webView: AppWebView) {
        val text = data as String
        val json = JSONObject(text)
        // Only this key is read; any other key in the JSON is ignored.
        if (json.has("hideDefaultSystemContextMenuItems")) {
            webView.setContextMenu(mapOf(
                "settings" to mapOf(
                    "hideDefaultSystemContextMenuItems" to json.getBoolean("hideDefaultSystemContextMenuItems"),
                )
            ))
        }
    }

    fun openInWebView(data: Any?) {
        // Data of any other type is ignored. checkContentReady is turned off so the new page skips
        // the content-ready timeout, and the current activity stays open.
        if (data !is OpenInWebViewParam) return

        val webOptions = webViewOptions.copy(checkContentReady = false)
        val intent = WebViewActivity.createIntent(
            context,
            webOptions,
            data,
            uiConfig.copy(currentUiMode = uiConfig.currentUiMode)
        )
        context.startActivity(intent)
    }

    fun openNativePage(data: Any?) {
        if (data !is OpenNativePageParam) return
        // The HTTP log page opens its own route with empty arguments and returns early.
        with(Ext) { findLifecycleOwner() }?.lifecycleScope?.launch {
            val builder = FlutterBoostRouteOptions.Builder()
            builder.arguments(emptyMap())

            if (data.name == NativePageName.NATIVE_HTTP_LOG) {
                builder.pageName(RouteNames.HTTP_LOG_LIST_WIDGET)
                builder.arguments(emptyMap())

                FlutterBoost.instance().open(builder.build())
                return@launch
            }

            builder.pageName(RouteNames.OPEN_NATIVE)

            // Null, empty or at most MAX_DATA_JSON_LENGTH characters passes inline: 100100
            // characters stays inline, while 100101 goes through a file. If serialization fails,
            // the error is logged and the argument stays blank.
            val maps = if (data.dataJson == null || data.dataJson.length <= 0 || data.dataJson.length <= MAX_DATA_JSON_LENGTH) {
                var paramJson = ""
                try {
                    paramJson = SerializationUtil.json.encodeToString(data)
                } catch (e: Exception) {
                    Logger.error("Tag_SerializationUtil", "toJsonString this: $data err: $e")
                }
                mapOf("openNativePageParam" to paramJson)
            } else {
                // 超过 JSON 序列化 MAX_DATA_JSON_LENGTH (100100) 个字符，需要使用文件来传递数据
                val filePath = CommonUtil.writeText(
                    context,
                    "open_native",
                    "native",
                    data.dataJson
                )

                // dataJson is dropped from the copy; the receiver gets that content through
                // jsonFilePath instead.
                val pageDataBean = data.copy(dataJson = null)

                var paramJson = ""
                try {
                    paramJson = SerializationUtil.json.encodeToString(pageDataBean)
                } catch (e: Exception) {
                    Logger.error("Tag_SerializationUtil", "toJsonString this: $pageDataBean err: $e")
                }

                mapOf("openNativePageParam" to paramJson, "jsonFilePath" to filePath)
            }
            builder.arguments(maps)

            FlutterBoost.instance().open(builder.build())
        }
    }

    fun navigateReplace(data: Any?) {
        // Works like openInWebView, except that the current activity is finished before the new
        // one starts, so the new page takes its place.
        if (data !is OpenInWebViewParam) return

        val webOptions = webViewOptions.copy(checkContentReady = false)
        val intent = WebViewActivity.createIntent(
            context,
            webOptions,
            data,
            uiConfig.copy(currentUiMode = uiConfig.currentUiMode)
        )

        finishActivity()
        context.startActivity(intent)
    }

    fun release() {
        // The web view is detached from whatever parent holds it; unlike the error teardown, its
        // cache is not cleared.
        appWebView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.dispose()
        }
        appWebView = null
    }

    private val checkContentRunnable = Runnable {
        // Any answer other than true, including false or null, puts the container into the error
        // state.
        appWebView?.evaluateJavascript("window.h5ContentReady", object : TypedValueCallback<Boolean>() {
            override fun onValueParsed(data: Boolean?) {
                Logger.debug(TAG, "checkContent: $data")
                if (data != true) error = true
            }
        })
    }

    /**
     * Content checks run only for the literal path "/primary-school" and only when
     * checkContentReady is true. Removing the pending runnable before posting keeps a single
     * timer, restarted on each page start. A gone render process always sets error.
     */
    private val clientCallbacks = PageCallbacks(
        onPageStarted = { _, url ->
            val path = Uri.parse(url).path
            if (path == "/primary-school") {
                if (webViewOptions.checkContentReady == true) {
                    appWebView?.let {
                        it.removeCallbacks(checkContentRunnable)
                        it.postDelayed(checkContentRunnable, CONTENT_READY_TIMEOUT_MS)
                    }
                }
            }
        },
        onPageFinished = { view, url ->
            binding.appBar.onReceivedTitle(view)
        },
        onLoadError = { _, _, errorCode, _ ->
            if (errorCode != 999) {
                // Load errors with code 999 are ignored; any other code tears down the web view.
                error = true
            }
        },
        onRenderProcessGone = { _, detail ->
            error = true
        },
    )

    companion object {
        // Tag used in this class's debug log lines.
        const val TAG = "Tag_WebViewContainer"

        // 最大超时 10 秒
        const val CONTENT_READY_TIMEOUT_MS = 10000L

        // 超过 JSON 序列化 MAX_DATA_JSON_LENGTH (100100) 个字符，需要使用文件来传递数据
        const val MAX_DATA_JSON_LENGTH = 100100
    }
}
