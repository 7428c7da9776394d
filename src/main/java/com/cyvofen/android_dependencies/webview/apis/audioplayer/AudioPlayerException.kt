/*
 * Message-only exception for audio player errors, with a fixed serialization version id.
 */
package com.cyvofen.android_dependencies.webview.apis.audioplayer

class AudioPlayerException(message: String) : Exception(message) {
    companion object {
        private const val serialVersionUID = 1985574975181952748L
    }
}
