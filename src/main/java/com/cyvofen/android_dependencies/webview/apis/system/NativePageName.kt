/*
 * Maps native page identifiers between strings and enum constants: kotlinx.serialization reads the
 * @SerialName values, while fromName resolves plain strings by hand against nameStr.
 */
package com.cyvofen.android_dependencies.webview.apis.system

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The page's wire name is [nameStr], in JSON as in [fromName].
 */
@Keep
@Serializable
enum class NativePageName(val nameStr: String) {
    @SerialName("mine") MINE("mine"),
    @SerialName("login") LOGIN("login"),
    @SerialName("error") ERROR("error"),
    @SerialName("closeAccount") CLOSE_ACCOUNT("closeAccount"),
    @SerialName("settings") SETTINGS("settings"),
    @SerialName("nativeHttpLog") NATIVE_HTTP_LOG("nativeHttpLog"),
    @SerialName("about") ABOUT("about"),
    @SerialName("uploadLog") UPLOAD_LOG("uploadLog"),
    @SerialName("audioLessonPlayer") AUDIO_LESSON_PLAYER("audioLessonPlayer"),
    @SerialName("audioBook") AUDIO_BOOK("audioBook"),
    @SerialName("debug") DEBUG("debug");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Mine", null or any unknown name falls through
         * to ERROR, and a caller cannot tell those apart from an explicit "error".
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
