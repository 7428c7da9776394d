/*
 * Copies the Uri with its whole authority, including port and user info, replaced by newHost.
 */
package app.webview

import android.net.Uri

/**
 * 构建一个具有新 host 标识的新 Uri
 */
fun Uri.withHost(newHost: String): Uri {
    return this.buildUpon()
        .scheme(this.scheme)
        .authority(newHost)
        .path(this.path)
        .encodedQuery(this.encodedQuery)
        .fragment(this.fragment)
        .build()
}
