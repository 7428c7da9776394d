/*
 * Recorder error with a numeric code; the default code 0 means unknown.
 */
package com.cyvofen.android_dependencies.webview.apis.audiorecorder.recorder

class RecorderException(
    val code: Int = 0,
    message: String = "未知录音错误"
) : Exception(message)
