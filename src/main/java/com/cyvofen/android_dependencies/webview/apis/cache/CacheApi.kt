/*
 * Exposes two suspend handlers to the web page under the module name "capCache": one removes a
 * cached entry by key, and the other caches lists of resource URLs under keys. Each handler
 * decodes its message as JSON with SerializationUtil.json. A null or undecodable message yields
 * ApiResult.argError. Both handlers delegate to one CacheManager taken from the web view's
 * context.
 */
package com.cyvofen.android_dependencies.webview.apis.cache

import android.net.Uri
import cachemodel.CacheEntry
import com.cyvofen.android_dependencies.webview.AppWebView
import com.cyvofen.android_dependencies.webview.bridge.ApiResult
import webapi.RegisterableApi
import kotlinx.serialization.decodeFromString
import app.prefs.FrontendDetectionPrefs
import app.serialization.Logger
import app.serialization.SerializationUtil
import app.webview.withHost

class CacheApi(appWebView: AppWebView): RegisterableApi(appWebView) {
    override fun getModuleName(): String {
        return "capCache"
    }
    /**
     * Shared by both handlers and created once for each CacheApi instance.
     */
    private val cache = CacheManager.getInstance(appWebView.context)

    override fun getApis(): Map<String, suspend (String?) -> ApiResult> {
        return mapOf(
            "preFetch" to ::preFetch,
            "cleanCache" to ::cleanCache,
        )
    }

    private suspend fun cleanCache(msg: String?): ApiResult {
        val key = msg?.let {
            try {
                // The message is decoded as JSON, so a quoted string such as "home" yields the key
                // home.
                SerializationUtil.json.decodeFromString<String>(it)
            } catch (e: Exception) {
                Logger.warn("Tag_SerializationUtil", "fromJson err: $e")
                null
            }
        }
        return key?.let {
            ApiResult(cache.removeCache(key))
        } ?: ApiResult.argError
    }

    private suspend fun preFetch(msg: String?): ApiResult {
        val items = msg?.let {
            try {
                SerializationUtil.json.decodeFromString<List<CacheEntry>>(it)
            } catch (e: Exception) {
                Logger.warn("Tag_SerializationUtil", "fromJson err: $e")
                null
            }
        }
        // Covers both a null message and a failed decode.
        if (items == null) {
            return ApiResult.argError
        }

        // Read once before the loop, so every item uses the same host value.
        val frontendDetection = FrontendDetectionPrefs.frontendDetection
        for (item in items) {
            // Rewrite the resource URLs only when a host override is configured
            val urls = if (frontendDetection.isEmpty()) {
                item.urls
            } else {
                item.urls.map {
                    Uri.parse(it).withHost(frontendDetection).toString()
                }
            }
            cache.cacheResources(item.key, urls)
        }

        // Returned after every item has been passed to cacheResources, without checking what those
        // calls did.
        return ApiResult(true)
    }
}
