/*
 * PermissionType passes the denied list; isGranted is true exactly when that list is empty.
 */
package permissions

/**
 * The answer to a runtime permission request.
 */
fun interface PermissionRequestCallback {
    fun onResult(deniedPermissions: List<String>, isGranted: Boolean)
}
