/*
 * Extends the base container and closes right after creation when the launching intent carries the
 * audio service's from-notify extra, after the base checks have run.
 */
package com.cyvofen.android_dependencies.activity

import android.os.Bundle
import com.ryanheise.audioservice.AudioServicePlugin

class FlutterContainerActivity : FlutterBaseActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The extra defaults to false, so intents without it keep the activity open.
    if (intent.getBooleanExtra(AudioServicePlugin.EXTRA_FROM_NOTIFY, false)) {
      finish()
    }
  }

  override fun onResume() {
    super.onResume()
  }


  companion object {
    const val TAG = "TAG_ContainerActivity"
  }

}
