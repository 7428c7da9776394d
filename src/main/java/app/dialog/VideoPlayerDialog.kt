/*
 * Plays a video full screen in a dialog and reports to the caller through callback as named
 * events: play, pause, complete, error and dismiss. The VideoPlayerController is built lazily with
 * this dialog as its VideoPlayerListener. It is bound to the view in onViewCreated, paused and
 * resumed with the fragment, and released in onDestroy. The view comes from onCreateView, because
 * contentView is left null. The null background makes the base class skip setting a window
 * background.
 */
package app.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.view.isVisible
import app.layout.VideoPlayerBinding
import app.player.VideoPlayerController
import app.player.VideoPlayerListener
import app.R
import com.cyvofen.android_dependencies.webview.apis.videoplayer.VideoPlayerModel
import unnamed.ColorAlphaHelper.setVisible

class VideoPlayerDialog(
    private val model: VideoPlayerModel,
    private var callback: ((String, data: Any?) -> Unit)?
) : BaseDialogFragment(true, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT),
    VideoPlayerListener {

    val player by lazy { createPlayer() }
    private lateinit var binding: VideoPlayerBinding
    private var controlsShown = false
    private var resumeAfterPause = false

    override val background: Drawable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called after the base onCreate but before onCreateDialog, so the no-title style and
        // theme apply to the dialog built there.
        setStyle(STYLE_NO_TITLE, R.style.VideoPlayerTheme)
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A dialog without a window is returned unchanged; otherwise window animations are set to
        // 0 and the attributes are written back so the change takes effect.
        dialog.window?.attributes = (dialog.window?.attributes ?: return dialog).apply {
            windowAnimations = 0
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = VideoPlayerBinding.inflate(inflater)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // With callback cleared, events raised from here on, including a dismiss event, are
        // dropped by emitEvent.
        callback = null
        player.release()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        emitEvent("dismiss")
    }

    override fun onError(code: String, message: String, errData: Any?) {
        // Only the message becomes event data; code and errData are not forwarded.
        emitEvent("error", message)
    }

    override fun onInitialized() {

    }

    // 当前是否正在播放
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Warning and divider follow the playing state, and each change also goes out as a play or
        // pause event.
        binding.warning.setVisible(isPlaying)
        binding.warningDivider.setVisible(isPlaying)
        emitEvent(if (isPlaying) "play" else "pause")
    }

    override fun onPause() {
        super.onPause()
        // Records whether playback was running, so onResume restores that state instead of always
        // playing.
        resumeAfterPause = player.isPlaying
        player.pause()
    }

    override fun onResume() {
        super.onResume()
        // On the first resume the flag is still false, so this call pauses.
        if (resumeAfterPause) player.play() else player.pause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.run {
            thumbnail.setOnClickListener(::onCloseClick)
            player.setOnClickListener(::onPlayPauseClick)
            player.setPlayer(this@VideoPlayerDialog.player.exoPlayer)
        }
    }

    override fun showControls() {
        // 只在第一次回调时生效
        if (!controlsShown) {
            controlsShown = true
            binding.thumbnail.isVisible = true
            binding.warning.isVisible = true
            binding.progressBar.isVisible = false
        }
    }

    override fun onCompleted() {
        emitEvent("complete")
    }

    private fun createPlayer(): VideoPlayerController {
        return VideoPlayerController(requireContext(), model, this)
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    private fun onPlayPauseClick(view: View) {
        if (player.isPlaying) player.pause() else player.play()
    }

    fun emitEvent(name: String, data: Any? = null) {
        callback?.invoke(name, data)
    }
}
