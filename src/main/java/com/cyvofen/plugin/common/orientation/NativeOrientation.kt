/*
 * Four orientations plus Unknown; the answered string is the constant name exactly as declared.
 */
package com.cyvofen.plugin.common.orientation

/**
 * The orientation that OrientationDetector reads; "currentOrientation" answers its name.
 */
enum class NativeOrientation {
    PortraitUp,
    PortraitDown,
    LandscapeLeft,
    LandscapeRight,
    Unknown,
}
