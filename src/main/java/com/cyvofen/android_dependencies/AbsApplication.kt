/*
 * Sets up a hybrid Flutter application: on creation it configures the audio plugin, registers the
 * activity tracker and starts FlutterBoost with a delegate that turns route requests into Intents.
 * The native route names "index" and "webView" map to IndexActivity and WebViewActivity, and the
 * Flutter arguments are decoded into option types through a JSON round trip in the companion
 * helpers; any other name throws. Flutter routes open a cached-engine container, which is the
 * subclass's activity for public pages. After setup, a method channel is registered on the
 * FlutterBoost engine, and AppContextHolder gets a callback that opens the subclass activity to
 * show login.
 */
package com.cyvofen.android_dependencies

import android.content.Intent
import com.cyvofen.android_dependencies.activity.FlutterContainerActivity
import com.cyvofen.android_dependencies.activity.IndexActivity
import com.cyvofen.android_dependencies.common.FlutterMethodHandler
import com.cyvofen.android_dependencies.webview.WebViewActivity
import com.cyvofen.android_dependencies.webview.types.AppBarOption
import com.cyvofen.android_dependencies.webview.types.SafeAreaConfig
import com.cyvofen.android_dependencies.webview.types.UIConfig
import com.cyvofen.android_dependencies.webview.types.WebViewOption
import com.cyvofen.android_dependencies.webview.types.models.TabConfig
import com.idlefish.flutterboost.FlutterBoost
import com.idlefish.flutterboost.FlutterBoostDelegate
import com.idlefish.flutterboost.FlutterBoostRouteOptions
import com.idlefish.flutterboost.FlutterBoostSetupOptions
import com.idlefish.flutterboost.containers.FlutterBoostActivity
import com.ryanheise.audioservice.AudioServicePlugin
import debug.DebugSwitch
import io.flutter.app.FlutterApplication
import io.flutter.embedding.android.FlutterActivityLaunchConfigs
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import app.lifecycle.ActivityTracker
import app.lifecycle.AppContextHolder
import app.lifecycle.RouteNames
import app.serialization.Logger
import app.serialization.SerializationUtil

abstract class AbsApplication : FlutterApplication() {

    /**
     * The activity used both for public Flutter pages and as the target of login navigation;
     * subclasses supply it.
     */
    abstract fun getActivityClass(): Class<out FlutterBoostActivity>

    fun setupNativeChannel(engine: FlutterEngine?) {
        // Needs the FlutterBoost engine, so it must run after setup, and a null engine throws
        // IllegalArgumentException; the channel name is the package name followed by
        // "/native_channel".
        val channel = MethodChannel(requireNotNull(engine).dartExecutor.binaryMessenger, "$packageName/native_channel")
        channel.setMethodCallHandler(FlutterMethodHandler(this))
        // The lambda forwards the argument map it receives to navigateToLogin, together with this
        // application.
        AppContextHolder.init(applicationContext, channel) { navigateToLogin(this, it) }

    }


    /**
     * Only the splash and login routes count as public; every other page name opens in
     * FlutterContainerActivity.
     */
    fun isPublicPage(pageName: String) = pageName == RouteNames.SPLASH_PAGE || pageName == RouteNames.LOGIN_PAGE

    override fun onCreate() {
        super.onCreate()

        DebugSwitch.setEnabled(false)
        // These calls point the audio plugin at the companion's engine id and mark the app as
        // hybrid; they run before FlutterBoost setup.
        AudioServicePlugin.setFlutterEngineId(defaultEngineId)
        AudioServicePlugin.setHybridApp(true)
        // ActivityTracker supplies the resumed activity that navigateToLogin relies on and the
        // started state that BaseActivity.showDialog checks.
        registerActivityLifecycleCallbacks(ActivityTracker)

        // 初始化FlutterBoost
        FlutterBoost.instance().setup(this@AbsApplication, object : FlutterBoostDelegate{

            /**
             * 打开新的native界面,pageName为Route名称,arguments为route参数.返回result为route的返回数据和参数requestCode
             */
            override fun pushNativeRoute(options: FlutterBoostRouteOptions) {
                Logger.debug(AbsApplication.logTag, "pushNativeRoute name: ${options.pageName()} args: ${options.arguments()}")
                val intent = when (options.pageName()) {
                    "index" -> {
                        val i = Intent(FlutterBoost.instance().currentActivity(), IndexActivity::class.java)
                        // tabConfigs arrives as a JSON string, not a map; a missing or non-string
                        // value adds no extra_tabs.
                        val tabConfigs = options.arguments()["tabConfigs"] as? String
                        tabConfigs?.let {
                            i.putExtra("extra_tabs", fromJsonList<TabConfig>(it) as ArrayList<TabConfig>?)
                        }

                        // Unchecked cast: a missing or non-map value skips the extra, while a
                        // failed decode still stores null under the key.
                        val webViewOptions = options.arguments()["webViewOptions"] as? Map<String, Any>
                        webViewOptions?.let {
                            i.putExtra("extra_webview_options", fromMap<WebViewOption>(it))
                        }

                        // appbar default
                        i.putExtra("extra_appbar_option", AppBarOption())
                        i
                    }
                    "webView" -> {
                        val i = Intent(FlutterBoost.instance().currentActivity(), WebViewActivity::class.java)
                        // The url argument is required here, and a missing or non-string value
                        // throws.
                        i.putExtra("extra_initial_url", options.arguments()["url"] as String)
                        val safeAreaConfig = options.arguments()["safeAreaConfig"] as? Map<String, Any>
                        // If no safeAreaConfig map is given, or it fails to decode, the default
                        // SafeAreaConfig is used.
                        i.putExtra("extra_ui_config", UIConfig(safeAreaConfig = safeAreaConfig?.let { fromMap<SafeAreaConfig>(it) } ?: SafeAreaConfig()))

                        val appBarOption = options.arguments()["appBarOption"] as? Map<String, Any>
                        val appBarOptionByFlutter = appBarOption?.let { fromMap<AppBarOption>(it) }
                        // Same fallback rule: the decoded appBarOption if there is one, otherwise
                        // the default.
                        i.putExtra("extra_appbar_option", appBarOptionByFlutter ?: AppBarOption())

                        val webViewOptions = options.arguments()["webViewOptions"] as? Map<String, Any>
                        webViewOptions?.let {
                            i.putExtra("extra_webview_options", fromMap<WebViewOption>(it))
                        }
                        i
                    }
                    else -> throw IllegalArgumentException("unknown page: ${options.pageName()}")
                }
                // Started for result with FlutterBoost's request code, so the native page's result
                // can be matched to this route.
                FlutterBoost.instance().currentActivity().startActivityForResult(intent, options.requestCode())
            }

            /**
             * 打开新的flutter界面
             */
            override fun pushFlutterRoute(options: FlutterBoostRouteOptions) {
                Logger.debug(AbsApplication.logTag, "pushFlutterRoute: ${options.pageName()} args: ${options.arguments()} id: ${options.uniqueId()}")
                // Public pages open in the subclass activity and all others in
                // FlutterContainerActivity; the cached engine is not destroyed with the activity,
                // so it stays available to the other Flutter pages.
                val intent = FlutterBoostActivity.CachedEngineIntentBuilder(if (isPublicPage(options.pageName())) getActivityClass() else FlutterContainerActivity::class.java )
                    .backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.transparent)
                    .destroyEngineWithActivity(false)
                    .uniqueId(options.uniqueId())
                    .url(options.pageName())
                    .urlParams(options.arguments())
                    .build(FlutterBoost.instance().currentActivity())
                FlutterBoost.instance().currentActivity().startActivity(intent)
            }

        }, { }, FlutterBoostSetupOptions.Builder()
            .isDebugLoggingEnabled(true)
            .build()
        )
        // Runs after setup so that the engine exists when the channel is created.
        setupNativeChannel(FlutterBoost.instance().engine)
    }

    companion object {
        const val logTag = "Tag_Application"
        const val defaultEngineId = "flutter_boost_default_engine"

        /**
         * 跳转到原生控制的登录界面
         */
        private fun navigateToLogin(application: AbsApplication, arguments: Map<String, Any?>?) {
            // If no activity is resumed, the login request is silently dropped.
            val activity = ActivityTracker.resumedActivity?.get() ?: return
            // CLEAR_TOP together with SINGLE_TOP reuses an existing instance of the activity,
            // clears the activities above it and delivers these extras to it instead of creating
            // another instance.
            Intent(activity, application.getActivityClass())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("extra_method_name", "navigate_login")
                .apply {
                // Null or empty arguments add no extra_args.
                arguments?.takeUnless {  it.isEmpty() }?.let { map ->
                    putExtra("extra_args", toJsonString(map))
                }
            }.also { activity.startActivity(it) }
        }

        // Serializes the map to JSON; logs and returns an empty string on failure
        private fun toJsonString(map: Map<String, Any?>): String = try {
            // Every value in the map must be serializable by SerializationUtil.json; a failure
            // falls into the catch below.
            SerializationUtil.json.encodeToString(map)
        } catch (e: Exception) {
            Logger.error("Tag_SerializationUtil", "toJsonString this: $map err: $e")
            ""
        }

        /**
         * Decodes a JSON array into a list of T; any parse error is logged and yields null.
         */
        private inline fun <reified T> fromJsonList(jsonString: String): List<T>? = try {
            SerializationUtil.json.decodeFromString<List<T>>(jsonString)
        } catch (e: Exception) {
            Logger.error("Tag_SerializationUtil", "fromJsonList err: $e")
            null
        }

        // Converts the map to T by way of its JSON form; null on failure
        private inline fun <reified T> fromMap(map: Map<String, Any?>): T? = try {
            // If toJsonString returned an empty string, this decode fails and the catch returns
            // null.
            SerializationUtil.json.decodeFromString<T>(toJsonString(map))
        } catch (e: Exception) {
            Logger.error("Tag_SerializationUtil", "fromMap err: $e")
            null
        }
    }
}
