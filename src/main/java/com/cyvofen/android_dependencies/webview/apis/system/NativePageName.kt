package com.cyvofen.android_dependencies.webview.apis.system

import androidx.annotation.Keep

@Keep
enum class NativePageName(val nameStr: String) {
    MINE("mine"),
    LOGIN("login"),
    ERROR("error"),
    CLOSE_ACCOUNT("closeAccount"),
    SETTINGS("settings"),
    NATIVE_HTTP_LOG("nativeHttpLog"),
    ABOUT("about"),
    UPLOAD_LOG("uploadLog"),
    AUDIO_LESSON_PLAYER("audioLessonPlayer"),
    AUDIO_BOOK("audioBook"),
    DEBUG("debug");

    companion object {
        /**
         * Null, unknown or differently cased names all fall back to ERROR, so a bad name looks
         * like a real request for the error page. A new entry needs its own branch here.
         */
        fun fromName(name: String?): NativePageName = when (name) {
            MINE.nameStr -> MINE
            LOGIN.nameStr -> LOGIN
            ERROR.nameStr -> ERROR
            CLOSE_ACCOUNT.nameStr -> CLOSE_ACCOUNT
            SETTINGS.nameStr -> SETTINGS
            NATIVE_HTTP_LOG.nameStr -> NATIVE_HTTP_LOG
            ABOUT.nameStr -> ABOUT
            UPLOAD_LOG.nameStr -> UPLOAD_LOG
            AUDIO_LESSON_PLAYER.nameStr -> AUDIO_LESSON_PLAYER
            AUDIO_BOOK.nameStr -> AUDIO_BOOK
            DEBUG.nameStr -> DEBUG
            else -> ERROR
        }
    }
}
