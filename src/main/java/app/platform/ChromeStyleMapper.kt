/*
 * Converts orientation names, a style map and a UI mode name into the Android and Flutter platform
 * values used to configure the system chrome. mapOrientations folds the names into a four-bit mask
 * and picks one ActivityInfo screen-orientation constant from it. parseSystemChromeStyle reads
 * optional keys from a map into a PlatformChannel.SystemChromeStyle, and parseSystemUiMode maps a
 * mode name to a SystemUiMode. The object holds no state, so the functions can be called in any
 * order.
 */
package app.platform

import android.content.pm.ActivityInfo
import io.flutter.embedding.engine.systemchannels.PlatformChannel

object ChromeStyleMapper {

    /**
     * Returns SCREEN_ORIENTATION_UNSPECIFIED for an empty list and throws IllegalArgumentException
     * on any name outside the four handled ones; a duplicate name only sets the same bit again.
     */
    fun mapOrientations(encodedOrientations: List<String>): Int {
        // Bit mask: PORTRAIT_UP is 1, LANDSCAPE_LEFT 2, PORTRAIT_DOWN 4 and LANDSCAPE_RIGHT 8.
        var orientations = 0b00
        // Ends up holding just the bit of the first list entry, because the mask contains only
        // that bit when the check below first runs; later entries never change it.
        var firstOrientation = 0
        
        for (orientation in encodedOrientations) {
            when (orientation) {
                "PORTRAIT_UP" -> {
                    orientations = orientations or 0x00000001
                }
                "LANDSCAPE_LEFT" -> {
                    orientations = orientations or 0x00000002
                }
                "PORTRAIT_DOWN" -> {
                    orientations = orientations or 0x00000004
                }
                "LANDSCAPE_RIGHT" -> {
                    orientations = orientations or 0x00000008
                }
                else -> {
                    throw IllegalArgumentException("unknown orientation: $orientation")
                }
            }
            
            if (firstOrientation == 0) {
                firstOrientation = orientations
            }
        }
        
        if (orientations == 0b00) {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        
        // Every nonzero mask is handled; for example, PORTRAIT_UP with PORTRAIT_DOWN gives 0b0101
        // and USER_PORTRAIT, and both landscapes give 0b1010 and USER_LANDSCAPE.
        return when (orientations) {
            0b0010 -> {
                // SCREEN_ORIENTATION_LANDSCAPE
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
            0b0100 -> {
                // SCREEN_ORIENTATION_REVERSE_PORTRAIT
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            }
            0b0101 -> {
                // SCREEN_ORIENTATION_USER_PORTRAIT
                ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
            }
            // Example: [LANDSCAPE_RIGHT, PORTRAIT_UP] gives mask 0b1001 with first bit 0b1000, so
            // the result is REVERSE_LANDSCAPE; swapped, the first bit is 0b0001 and the inner else
            // yields PORTRAIT.
            0b0011, 0b0110, 0b0111, 0b1001, 0b1100, 0b1101, 0b1110 -> {
                // 同时包含竖屏与横屏方向时，由 firstOrientation 决定使用哪一个 orientation
                when (firstOrientation) {
                    0b0010 -> {
                        // SCREEN_ORIENTATION_LANDSCAPE
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }
                    0b0100 -> {
                        // SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    }
                    0b1000 -> {
                        // SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    }
                    else -> {
                        // SCREEN_ORIENTATION_PORTRAIT
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                }
            }
            0b1000 -> {
                // SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            }
            0b1010 -> {
                // SCREEN_ORIENTATION_USER_LANDSCAPE
                ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
            }
            // Both landscapes plus PORTRAIT_UP are not in the mixed list above, so list order has
            // no effect here.
            0b1011 -> {
                // SCREEN_ORIENTATION_USER
                ActivityInfo.SCREEN_ORIENTATION_USER
            }
            // The trailing else is reached only by 0b0001, PORTRAIT_UP alone, which becomes
            // PORTRAIT.
            0b1111 -> {
                // SCREEN_ORIENTATION_FULL_USER
                ActivityInfo.SCREEN_ORIENTATION_FULL_USER
            }
            
            else -> {
                // SCREEN_ORIENTATION_PORTRAIT
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
    }

    /**
     * An absent key leaves its field null. A present colour key must hold an Int and a present
     * contrast key a Boolean, otherwise the cast throws, including when the value is null.
     */
    fun parseSystemChromeStyle(arg: Map<String, Any?>): PlatformChannel.SystemChromeStyle {
        val statusBarColor = if (arg.containsKey("statusBarColor")) arg["statusBarColor"] as Int else null
        val statusBarIconBrightness = if (arg.containsKey("statusBarIconBrightness")) {
            // Matched exactly; any other string gives null, the same as an absent key.
            when (arg["statusBarIconBrightness"] as String) {
                "LIGHT" -> PlatformChannel.Brightness.LIGHT
                "DARK" -> PlatformChannel.Brightness.DARK
                else -> null
            }
        } else {
            null
        }
        val systemStatusBarContrastEnforced = if (arg.containsKey("systemStatusBarContrastEnforced")) {
            arg["systemStatusBarContrastEnforced"] as Boolean
        } else {
            null
        }
        val systemNavigationBarColor = if (arg.containsKey("systemNavigationBarColor")) {
            arg["systemNavigationBarColor"] as Int
        } else {
            null
        }
        val systemNavigationBarIconBrightness = if (arg.containsKey("systemNavigationBarIconBrightness")) {
            when (arg["systemNavigationBarIconBrightness"] as String) {
                "LIGHT" -> PlatformChannel.Brightness.LIGHT
                "DARK" -> PlatformChannel.Brightness.DARK
                else -> null
            }
        } else {
            null
        }
        val systemNavigationBarDividerColor = if (arg.containsKey("systemNavigationBarDividerColor")) {
            arg["systemNavigationBarDividerColor"] as Int
        } else {
            null
        }
        val systemNavigationBarContrastEnforced = if (arg.containsKey("systemNavigationBarContrastEnforced")) {
            arg["systemNavigationBarContrastEnforced"] as Boolean
        } else {
            null
        }

        // Arguments are positional, so their order has to follow the SystemChromeStyle constructor
        // parameters.
        return PlatformChannel.SystemChromeStyle(
            statusBarColor,
            statusBarIconBrightness,
            systemStatusBarContrastEnforced,
            systemNavigationBarColor,
            systemNavigationBarIconBrightness,
            systemNavigationBarDividerColor,
            systemNavigationBarContrastEnforced,
        )
    }

    /**
     * Matching is case-sensitive; any unrecognised name falls back to EDGE_TO_EDGE.
     */
    fun parseSystemUiMode(systemUiMode: String): PlatformChannel.SystemUiMode {
        return when (systemUiMode) {
            "edgeToEdge" -> PlatformChannel.SystemUiMode.EDGE_TO_EDGE
            "immersiveSticky" -> PlatformChannel.SystemUiMode.IMMERSIVE_STICKY
            "immersive" -> PlatformChannel.SystemUiMode.IMMERSIVE
            "leanBack" -> PlatformChannel.SystemUiMode.LEAN_BACK
            else -> PlatformChannel.SystemUiMode.EDGE_TO_EDGE
        }
    }
}
