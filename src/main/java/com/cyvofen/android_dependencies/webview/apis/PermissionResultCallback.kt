/*
 * Lets a suspended coroutine be passed around as a plain (Boolean) -> Unit callback. Invoking it,
 * or calling resume directly, resumes the coroutine with that boolean.
 */
package com.cyvofen.android_dependencies.webview.apis

import kotlinx.coroutines.CancellableContinuation

class PermissionResultCallback(
    private val continuation: CancellableContinuation<Boolean>
) :
    (Boolean) -> Unit {

    override fun invoke(granted: Boolean) {
        resume(granted)
    }

    fun resume(result: Boolean) {
        continuation.resumeWith(Result.success(result))
    }
}
