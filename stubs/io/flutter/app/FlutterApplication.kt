// Stand-in for the Flutter embedding: the application base class of a Flutter app.
package io.flutter.app

import android.app.Application

/**
 * Empty, unlike Flutter's class, whose onCreate starts the Flutter loader.
 */
open class FlutterApplication : Application()
