/*
 * Exposes the web page's "capSystem" calls as suspend handlers, which getApis publishes as a map
 * from call name to function. Every handler takes an optional string argument and returns an
 * ApiResult. The handlers answer in one of three ways. Some act directly on Android, such as the
 * settings screen, the cache and process exit. Some raise an ApiEvent through sendEvent, tagged
 * with this web view's hash code and carrying either the raw argument or a decoded parameter
 * object. The rest pass the argument on through invokeChannel or Ext.invokeFlutterApi and return
 * that call's result unchanged.
 */
package com.cyvofen.android_dependencies.webview.apis.system

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.lifecycle.ActivityTracker
import app.serialization.Logger
import app.serialization.SerializationUtil
import com.cyvofen.android_dependencies.webview.AppWebView
import com.cyvofen.android_dependencies.webview.Ext
import com.cyvofen.android_dependencies.webview.bridge.ApiResult
import com.cyvofen.android_dependencies.webview.types.ApiEvent
import com.cyvofen.android_dependencies.webview.types.EventType
import kotlinx.coroutines.delay
import webapi.RegisterableApi
import unnamed.ContextHelper
import kotlin.system.exitProcess

class SystemApi(val appWebView: AppWebView) : RegisterableApi(appWebView) {
    override fun getModuleName(): String {
        return "capSystem"
    }

    /**
     * Opens the system app-details screen for the package of the context found for the web view. A
     * thrown exception, for example when no activity can handle the intent, turns into a failure
     * result instead of escaping to the caller.
     */
    suspend fun openAppSettings(args: String?): ApiResult {
        try {
            val activity = ContextHelper.contextOf(appWebView)
            if (activity != null) {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // FLAG_ACTIVITY_NEW_TASK is needed because the start goes through
                // appWebView.context, which Android does not require to be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Builds a URI of the form "package:<packageName>", which tells the details screen
                // which app to show.
                val uri: Uri = Uri.fromParts("package", activity.packageName, null)
                intent.data = uri
                appWebView.context.startActivity(intent)
            }
            return ApiResult.success
        } catch (_: Exception) {
            return ApiResult(false, null, "open settings error")
        }
    }

    suspend fun navigatorPop(args: String?): ApiResult {
        sendEvent(ApiEvent(appWebView.hashCode(), EventType.navigatorPop, args))
        return ApiResult.success
    }

    suspend fun logout(args: String?): ApiResult {
        sendEvent(ApiEvent(appWebView.hashCode(), EventType.logout, args))
        return ApiResult.success
    }

    suspend fun uploadLog(args: String?): ApiResult {
        return invokeChannel(getModuleName(), "uploadLog", args)
    }

    suspend fun launchUrl(args: String?): ApiResult {
        return invokeChannel(getModuleName(), "launchUrl", args)
    }

    /**
     * A null argument and JSON that fails to decode both end in the same failure result. A decode
     * error is also logged as a warning.
     */
    suspend fun openNativePage(args: String?): ApiResult {
        val params: OpenNativePageParam? = if (args != null) {
            try {
                SerializationUtil.json.decodeFromString(
                    OpenNativePageParam.serializer(),
                    args
                )
            } catch (e: Exception) {
                Logger.warn("Tag_SerializationUtil", "fromJson err: $e")
                null
            }
        } else {
            null
        }
        if (params == null)
            return ApiResult(false, null, "open native param decode error")
        // The event carries the decoded OpenNativePageParam, not the raw JSON string.
        sendEvent(ApiEvent(appWebView.hashCode(), EventType.openNativePage, params))
        return ApiResult.success
    }

    /**
     * This handler and the three after it reject only a null argument. A non-null string goes into
     * the event unparsed, so its format is checked by whoever handles the event.
     */
    suspend fun changeOrientation(args: String?): ApiResult {
        if (args == null) {
            return ApiResult.argError
        }
        sendEvent(ApiEvent(appWebView.hashCode(), EventType.changeOrientation, args))
        return ApiResult.success
    }

    suspend fun lockOrientation(args: String?): ApiResult {
        if (args == null) {
            return ApiResult.argError
        }
        sendEvent(ApiEvent(appWebView.hashCode(), EventType.lockOrientation, args))
        return ApiResult.success
    }

    suspend fun changeSafeArea(args: String?): ApiResult {
        if (args == null) {
            return ApiResult.argError
        }
        sendEvent(ApiEvent(appWebView.hashCode(), EventType.changeSafeArea, args))
        return ApiResult.success
    }

    suspend fun changeStatusBarState(args: String?): ApiResult {
        if (args == null) {
            return ApiResult.argError
        }
        sendEvent(ApiEvent(appWebView.hashCode(), EventType.changeStatusBarState, args))
        return ApiResult.success
    }

    suspend fun setStatusBarDark(args: String?): ApiResult {
        if (args == null) return ApiResult.argError

        sendEvent(ApiEvent(appWebView.hashCode(), EventType.setStatusBarDark, args))
        return ApiResult.success
    }

    suspend fun setNavigationBar(args: String?): ApiResult {
        if (args == null) return ApiResult.argError

        // Named arguments map this call to EventType.appBar, so the event name differs from the
        // call name.
        sendEvent(ApiEvent(appWebView.hashCode(), type = EventType.appBar, data = args))
        return ApiResult.success
    }

    suspend fun setWebViewConfig(args: String?): ApiResult {
        if (args == null) return ApiResult.argError

        sendEvent(ApiEvent(appWebView.hashCode(), type = EventType.webViewConfig, data = args))
        return ApiResult.success
    }

    /**
     * The argument may be null and is forwarded as is.
     */
    suspend fun tryHistoryPop(args: String?): ApiResult {
        sendEvent(ApiEvent(appWebView.hashCode(), EventType.tryHistoryPop, args))
        return ApiResult.success
    }

    /**
     * The argument must be present and must decode as an OpenInWebViewParam. Only the decoded
     * object is sent with the openInWebView event.
     */
    suspend fun openInWebView(args: String?): ApiResult {
        if (args == null) {
            return ApiResult.argError
        }

        val params: OpenInWebViewParam? = try {
            SerializationUtil.json.decodeFromString(
                OpenInWebViewParam.serializer(),
                args
            )
        } catch (e: Exception) {
            Logger.warn("Tag_SerializationUtil", "fromJson err: $e")
            null
        }
        if (params == null)
            return ApiResult(false, null, "open in webview param decode error")
        sendEvent(ApiEvent(appWebView.hashCode(), EventType.openInWebView, params))
        return ApiResult.success
    }

    /**
     * Decodes the same OpenInWebViewParam type as openInWebView but raises navigatorReplace and
     * returns its own error message.
     */
    suspend fun replaceWebView(args: String?): ApiResult {
        if (args == null) {
            return ApiResult.argError
        }

        val params: OpenInWebViewParam? = try {
            SerializationUtil.json.decodeFromString(
                OpenInWebViewParam.serializer(),
                args
            )
        } catch (e: Exception) {
            Logger.warn("Tag_SerializationUtil", "fromJson err: $e")
            null
        }

        if (params == null)
            return ApiResult(false, null, "replace in webview param decode error")
        sendEvent(ApiEvent(appWebView.hashCode(), EventType.navigatorReplace, params))
        return ApiResult.success
    }

    /**
     * Requires an argument, while listCdnHost forwards even a null one.
     */
    suspend fun setCdnHost(args: String?): ApiResult {
        if (args == null)
            return ApiResult.argError

        return Ext.invokeFlutterApi("setCdnHost", args)
    }

    suspend fun listCdnHost(args: String?): ApiResult {
        return Ext.invokeFlutterApi("listCdnHost", args)
    }

    suspend fun addToCalendar(args: String?): ApiResult {
        return invokeChannel(getModuleName(), "addToCalendar", args)
    }

    suspend fun removeCalendarEvent(args: String?): ApiResult {
        return invokeChannel(getModuleName(), "removeCalendarEvent", args)
    }

    /**
     * Finishes all tracked activities, then suspends for 500 ms without blocking the thread, then
     * ends the process with status 0.
     */
    suspend fun exitApp(args: String?): ApiResult {
        ActivityTracker.finishAll()
        delay(500)
        // exitProcess returns Nothing, so this handler never produces an ApiResult and the caller
        // never receives a reply.
        exitProcess(0)
    }

    /**
     * The channel result is saved first and returned only at the end.
     */
    suspend fun setFrontendDetectionRes(args: String?): ApiResult {
        val res = invokeChannel(getModuleName(), "setFrontendDetectionRes", args)
        // The web view cache is cleared, disk files included since the flag is true, whether or
        // not the channel call succeeded.
        appWebView.clearCache(true)
        delay(500)
        return res
    }

    /**
     * Each key repeats the name of its method, and each value is a reference bound to this
     * instance. Adding a handler therefore also needs an entry here, or it stays unreachable by
     * name.
     */
    override fun getApis(): Map<String, suspend (String?) -> ApiResult> {
        return mapOf(
            "openAppSettings" to ::openAppSettings,
            "setNavigationBar" to ::setNavigationBar,
            "setWebViewConfig" to ::setWebViewConfig,
            "navigatorPop" to ::navigatorPop,
            "tryHistoryPop" to ::tryHistoryPop,
            "logout" to ::logout,
            "uploadLog" to ::uploadLog,
            "launchUrl" to ::launchUrl,
            "openNativePage" to ::openNativePage,
            "changeOrientation" to ::changeOrientation, // 设置页面的横竖屏
            "changeSafeArea" to ::changeSafeArea, // 设置页面是否有 安全边距
            "changeStatusBarState" to ::changeStatusBarState, // 设置状态栏状态
            "lockOrientation" to ::lockOrientation, // 锁定横竖屏
            "setStatusBarDark" to ::setStatusBarDark,
            "openInWebView" to ::openInWebView,
            "replaceWebView" to ::replaceWebView,
            "setCdnHost" to ::setCdnHost,
            "listCdnHost" to ::listCdnHost,
            "addToCalendar" to ::addToCalendar,
            "removeCalendarEvent" to ::removeCalendarEvent,
            "exitApp" to ::exitApp,
            "setFrontendDetectionRes" to ::setFrontendDetectionRes,
        )
    }
}
