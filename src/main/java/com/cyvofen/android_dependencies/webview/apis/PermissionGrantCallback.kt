/*
 * Hands a permission request's outcome to a suspended coroutine by resuming it with whether the
 * permission was granted.
 */
package com.cyvofen.android_dependencies.webview.apis

import kotlinx.coroutines.CancellableContinuation
import permissions.PermissionRequestCallback

class PermissionGrantCallback(
    private val continuation: CancellableContinuation<Boolean>
) :
    PermissionRequestCallback {

    /**
     * deniedPermissions is dropped, so the coroutine sees only isGranted.
     */
    override fun onResult(deniedPermissions: List<String>, isGranted: Boolean) {
        continuation.resumeWith(Result.success(isGranted))
    }

}
