/*
 * The Flutter host activity: it makes the status bar transparent and then switches the status bar
 * icons to dark.
 */
package com.cyvofen.bczCake

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.view.WindowCompat
import com.cyvofen.android_dependencies.activity.FlutterMainActivity

@StabilityInferred(parameters = 1)
class MainActivity : FlutterMainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setStatusBarColor(Color.TRANSPARENT)

        // Posting runs the change after onCreate and the base class's window setup have finished.
        Handler(Looper.getMainLooper()).post {
            setLightStatusBars(this)
        }
    }

    companion object {

        fun setLightStatusBars(activity: MainActivity) {
            val window = activity.window ?: return
            val insetsController = WindowCompat.getInsetsController(window, window.decorView)
            // True means dark icons, for a light background.
            insetsController.isAppearanceLightStatusBars = true
        }
    }
}
