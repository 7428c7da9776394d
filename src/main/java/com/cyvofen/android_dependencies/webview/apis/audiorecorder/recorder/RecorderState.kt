/*
 * Four recorder states, declared from Pending through to Finished.
 */
package com.cyvofen.android_dependencies.webview.apis.audiorecorder.recorder

/**
 * Recorder 的状态, 页面收到的 status 为其小写名
 */
enum class RecorderState {
    Pending,
    Starting,
    Recording,
    Finished,
}
