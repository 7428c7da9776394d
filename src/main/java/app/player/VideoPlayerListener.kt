/*
 * Implemented by the player's owner; onError gets the playback error's code name, message and
 * cause text.
 */
package app.player

/**
 * Events of a VideoPlayerController.
 */
interface VideoPlayerListener {
    fun onInitialized()
    fun onIsPlayingChanged(isPlaying: Boolean)
    fun showControls()
    fun onCompleted()
    fun onError(code: String, message: String, errData: Any?)
}
