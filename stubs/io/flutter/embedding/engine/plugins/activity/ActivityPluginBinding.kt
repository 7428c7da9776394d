// Stand-in for the Flutter embedding: the activity handed to ActivityAware plugins.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

class ActivityPluginBinding(val activity: Activity)
