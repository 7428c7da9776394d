/*
 * Each constant lists the Android permissions it needs. They are checked with ContextCompat and
 * asked for through a ComponentActivity's activity result registry. requestPermission returns true
 * at once when all are granted; otherwise it suspends on a continuation handed to the permission
 * callback. request with showDialog false only checks.
 */
package com.cyvofen.android_dependencies.webview.apis

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import kotlinx.coroutines.suspendCancellableCoroutine
import permissions.PermissionRequestCallback
import java.util.UUID

/**
 * Runtime permissions that pages and bridge modules ask for.
 */
enum class PermissionType(private val permissions: () -> Array<String>) {
    Mic({ arrayOf(Manifest.permission.RECORD_AUDIO) }),
    Camera({ arrayOf(Manifest.permission.CAMERA) }),
    /**
     * The lists come from lambdas, so Storage chooses by SDK at each call: READ_MEDIA_IMAGES from
     * API 33, WRITE_EXTERNAL_STORAGE below.
     */
    Storage({
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    });

    /**
     * True only when every permission of the constant is granted.
     */
    fun isGranted(context: Context): Boolean = permissions().all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Asks the user only when [showDialog] is true (the system dialog has not been shown for this
     * request before); otherwise a permission not granted yet answers false.
     */
    suspend fun request(context: Context, showDialog: Boolean): Boolean =
        if (showDialog) requestPermission(context) else isGranted(context)

    /**
     * Granted already, or granted by the user through the system dialog of the hosting activity.
     */
    suspend fun requestPermission(context: Context): Boolean {
        if (isGranted(context)) return true
        // A context that is not a ComponentActivity cannot launch the dialog, so the answer is
        // false.
        val activity = context as? ComponentActivity ?: return false
        return suspendCancellableCoroutine { continuation ->
            request(activity, permissions(), PermissionGrantCallback(continuation))
        }
    }

    private fun request(activity: ComponentActivity, permissions: Array<String>, callback: PermissionRequestCallback) {
        var launcher: androidx.activity.result.ActivityResultLauncher<Array<String>>? = null
        // A fresh UUID key lets several requests, even of one type, register side by side. The
        // launcher unregisters itself on its result, and it is declared before registering so the
        // callback can refer to it.
        launcher = activity.activityResultRegistry.register(
            "permission_${name}_${UUID.randomUUID()}",
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            launcher?.unregister()
            // A permission missing from the result counts as denied, so an empty result map denies
            // all.
            val denied = permissions.filter { result[it] != true }
            callback.onResult(denied, denied.isEmpty())
        }
        launcher.launch(permissions)
    }
}
