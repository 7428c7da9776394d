/*
 * Applies JSON requests and style maps to the activity's orientation and system UI through a
 * SystemChromeController. Orientation requests become DeviceOrientation lists, which are turned
 * into names and then into one ActivityInfo constant by ChromeStyleMapper.mapOrientations before
 * reaching the controller. Style maps and UI mode names also go through ChromeStyleMapper, and
 * release and reset are passed straight to the controller.
 */
package app.platform

import android.app.Activity
import app.serialization.Logger
import com.cyvofen.android_dependencies.webview.WebViewActivity
import io.flutter.embedding.engine.systemchannels.PlatformChannel.DeviceOrientation
import io.flutter.embedding.engine.systemchannels.PlatformChannel.SystemUiMode
import java.lang.ref.WeakReference
import org.json.JSONObject

class PlatformHandler(activity: Activity) {
    companion object {
        private const val TAG = "Tag_PlatformHandler"
    }
    
    /**
     * Held weakly, so restoreOrientation does nothing once the activity is gone or is not a
     * WebViewActivity.
     */
    private val activityRef = WeakReference(activity)
    private val chromeController = SystemChromeController(activity)


    fun release() {
        chromeController.release()
    }
    
    /**
     * Angle -1 restores the defaults, and 0, 90, 180 and 270 each lock to one orientation. Any
     * other angle leaves the list empty, which mapOrientations turns into
     * SCREEN_ORIENTATION_UNSPECIFIED. Without "angle" nothing changes.
     */
    fun applyRotationAngle(data: String) {
        val json = JSONObject(data)
        if (json.has("angle")) {
            val deviceOrientations = ArrayList<DeviceOrientation>()
            val angle = json.getInt("angle")
            if (angle == -1) {
                restoreOrientation()
            } else {
                when (angle) {
                    0 -> deviceOrientations.add(DeviceOrientation.PORTRAIT_UP)
                    90 -> deviceOrientations.add(DeviceOrientation.LANDSCAPE_LEFT)
                    180 -> deviceOrientations.add(DeviceOrientation.PORTRAIT_DOWN)
                    270 -> deviceOrientations.add(DeviceOrientation.LANDSCAPE_RIGHT)
                }
                setOrientations(deviceOrientations)
            }
        }
    }
    
    /**
     * Without "state" nothing is applied and EDGE_TO_EDGE is still returned.
     */
    fun applySystemUiState(data: String): SystemUiMode {
        val json = JSONObject(data)
        var systemUiMode = SystemUiMode.EDGE_TO_EDGE
        if (json.has("state")) {
            val state = json.getString("state")
            systemUiMode = ChromeStyleMapper.parseSystemUiMode(state)
            setSystemUiMode(systemUiMode)
        }
        return systemUiMode
    }
    
    fun restoreOrientation() {
        val webViewActivity = activityRef.get() as? WebViewActivity
        if (webViewActivity != null) {
            val isAutoOrientation = webViewActivity.autoOrientation
            Logger.debug(TAG, "restoreOrientation: " + isAutoOrientation)
            // With auto orientation, all four entries give mask 0b1111 and FULL_USER; otherwise
            // both portraits give USER_PORTRAIT.
            setOrientations(
                if (isAutoOrientation) DeviceOrientation.entries else listOf(
                    DeviceOrientation.PORTRAIT_UP,
                    DeviceOrientation.PORTRAIT_DOWN,
                ),
            )
        }
    }
    
    fun lockPortrait() {
        setOrientations(listOf(DeviceOrientation.PORTRAIT_DOWN, DeviceOrientation.PORTRAIT_UP))
    }
    
    /**
     * The enum names must match the strings mapOrientations accepts; any other name throws there.
     */
    fun setOrientations(orientations: List<DeviceOrientation>) {
        val encodedOrientations = ArrayList<String>(orientations.size)
        orientations.forEach { orientation ->
            encodedOrientations.add(orientation.name)
        }
        chromeController.setPreferredOrientations(ChromeStyleMapper.mapOrientations(encodedOrientations))
    }

    fun setSystemUiMode(systemUiMode: SystemUiMode) {
        Logger.debug(TAG, "setSystemChromeEnabledSystemUIMode: " + systemUiMode)
        chromeController.setSystemUiMode(systemUiMode)
    }

    fun setSystemChromeStyle(arg: Map<String, Any?>) {
        chromeController.setSystemChromeStyle(ChromeStyleMapper.parseSystemChromeStyle(arg))
    }

    fun reset() {
        chromeController.reset()
    }

}
