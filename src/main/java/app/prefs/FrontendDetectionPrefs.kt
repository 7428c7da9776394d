/*
 * Exposes a read-only string from the FlutterSharedPreferences file, which is opened from the
 * application context.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import app.lifecycle.AppContextHolder

object FrontendDetectionPrefs {
    val preferences: SharedPreferences by lazy { createPreferences() }
    /**
     * Building this delegate reads preferences, so the file opens when the object initializes; an
     * absent key reads as empty.
     */
    private val frontendDetectionDelegate: PrefProperty<String> = preferences.preference("flutter.frontend_detection_res", "")
    val frontendDetection: String by frontendDetectionDelegate

    private fun createPreferences(): SharedPreferences {
        return AppContextHolder.context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    }
}
