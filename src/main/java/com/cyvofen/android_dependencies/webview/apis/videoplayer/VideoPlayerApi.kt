/*
 * Lets web content open and close a video player dialog through bridge calls registered under one
 * module name. A play request's JSON is decoded into a model and shown as a dialog; the dialog's
 * state callback is sent back to the page as an event, and error states also go to analytics.
 */
package com.cyvofen.android_dependencies.webview.apis.videoplayer

import app.dialog.VideoPlayerDialog
import app.serialization.Logger
import app.serialization.SerializationUtil
import com.cyvofen.android_dependencies.BaseActivity
import com.cyvofen.android_dependencies.webview.AppWebView
import com.cyvofen.android_dependencies.webview.bridge.ApiResult
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import app.analytics.Analytics
import webapi.RegisterableApi

class VideoPlayerApi(val appWebView: AppWebView) : RegisterableApi(appWebView) {
    override fun getModuleName(): String = "capVideoPlayer"

    override fun getApis(): Map<String, suspend (String?) -> ApiResult> {
        return mapOf(
            "playVideo" to ::playVideo,
            "hide" to ::hide,
        )
    }

    suspend fun playVideo(arguments: String?): ApiResult {
        // The dialog needs a hosting BaseActivity, so any other context fails at once.
        val activity = appWebView.context as? BaseActivity ?: return ApiResult(false, errorMsg = "no act found")
        val videoModel = arguments?.let { json ->
            try {
                // Null arguments and a failed decode both produce the same error result.
                SerializationUtil.json.decodeFromString(VideoPlayerModel.serializer(), json)
            } catch (e: Exception) {
                Logger.warn("Tag_SerializationUtil", "fromJson err: $e")
                null
            }
        } ?: return ApiResult(false, errorMsg = "参数错误")

        // Any open dialog is closed first so that only the new player is shown.
        activity.dismissCurrentDialog()
        activity.showDialog(VideoPlayerDialog(videoModel) { state, detail ->
            notifyVideoState(videoModel, state, detail)
        })

        return ApiResult.success
    }

    suspend fun hide(arguments: String?): ApiResult {
        (appWebView.context as? BaseActivity)?.dismissCurrentDialog()
        return ApiResult.success
    }


    private fun notifyVideoState(videoModel: VideoPlayerModel, state: String, errorDetail: Any?) {
        if (state == "error") {
            Analytics.report(mapOf("api" to getModuleName() + ".playVideo", "error" to errorDetail))
        }
        val payload = buildJsonObject {
            put("source", videoModel.source)
            put("state", state)
            // String interpolation turns a null detail into the text "null", not a JSON null.
            put("errorDetail", "$errorDetail")
        }
        emitEvent("onVideoStateChange", payload.toString())
    }
}
