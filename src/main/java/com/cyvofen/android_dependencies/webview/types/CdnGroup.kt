/*
 * Builds an ordered list of candidate URLs by swapping in this group's hosts when a URL's host
 * equals key; a specified host yields one candidate, otherwise the successful host leads, then the
 * other hosts.
 */
package com.cyvofen.android_dependencies.webview.types

import androidx.annotation.Keep
import androidx.core.net.toUri
import kotlinx.serialization.Serializable
import app.webview.withHost

@Keep
@Serializable
data class CdnGroup(
    val key: String,
    val hosts: List<String>,
    var successHost : String?,
    var specifiedHost : String?,
) {
    // 根据 host 匹配
    private fun matchesHost(host: String?): Boolean {
        return key == host
    }

    // 根据 url 匹配
    private fun matchesUrl(url: String?): Boolean {
        val host = url?.toUri()?.host
        return key == host
    }

    fun resourceList(url: String): List<String> {
        val res = mutableListOf<String>()

        // 找到备用 url
        val uri = url.toUri()

        val host = uri.host
        // A URL whose host doesn't match key comes back alone and unchanged.
        return if (!matchesHost(host)) {
            res.add(url)
            res
        } else {
            // 手动指定 host 优先
            specifiedHost?.let {
                res.add(uri.withHost(it).toString())
                return res
            }

            // 第一个 url 是成功的 host
            successHost?.let { res.add(uri.withHost(it).toString()) }

            // Skipping successHost avoids a duplicate: hosts [a, b] with successHost b yields b,
            // a.
            res.addAll(hosts.filter { it != successHost }
                .map { uri.withHost(it).toString() })

            res
        }
    }
}
