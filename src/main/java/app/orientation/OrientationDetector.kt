/*
 * Maps the activity's display rotation and its configuration orientation onto a NativeOrientation
 * value. On API 30 and newer the rotation comes from the activity's display; older releases use
 * the window manager's default display through the companion helper. The configuration picks
 * portrait or landscape, and the rotation then picks which variant of that pair.
 */
package app.orientation

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.view.Surface
import android.view.WindowManager
import com.cyvofen.plugin.common.orientation.NativeOrientation

class OrientationDetector {

    @SuppressLint("SwitchIntDef")
    fun detectOrientation(activity: Activity): NativeOrientation {
        val displayRotation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The non-null assertion throws if the activity has no display.
            activity.display!!.rotation
        } else {
            getWindowRotation(activity)
        }

        val orientation: NativeOrientation
        val configuration = activity.resources.configuration
        val nativeOrientation = configuration.orientation
        when(nativeOrientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                orientation = when (displayRotation) {
                    // ROTATION_0 or ROTATION_90 gives the Up variant, and anything else gives
                    // Down; for example, portrait at ROTATION_180 yields PortraitDown.
                    Surface.ROTATION_0, Surface.ROTATION_90 -> NativeOrientation.PortraitUp
                    else -> NativeOrientation.PortraitDown
                }
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                orientation = when (displayRotation) {
                    // The same split applies here: ROTATION_90 yields LandscapeLeft, and
                    // ROTATION_270 yields LandscapeRight.
                    Surface.ROTATION_0, Surface.ROTATION_90 -> NativeOrientation.LandscapeLeft
                    else -> NativeOrientation.LandscapeRight
                }
            }
            else -> {
                // Any configuration value other than portrait or landscape, such as undefined,
                // yields Unknown.
                orientation = NativeOrientation.Unknown
            }
        }

        return orientation
    }

    companion object {
        @TargetApi(Build.VERSION_CODES.N)
        fun getWindowRotation(activity: Activity): Int {
            return (activity.getSystemService(Context.WINDOW_SERVICE)
                    as WindowManager).defaultDisplay.rotation
        }
    }
}
