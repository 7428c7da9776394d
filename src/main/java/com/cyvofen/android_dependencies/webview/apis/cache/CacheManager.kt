/*
 * Declares the resource-cache contract and hands out one shared CacheManagerImpl per process
 * through getInstance, which uses double-checked locking on a volatile field so that concurrent
 * first callers all receive the same object.
 */
package com.cyvofen.android_dependencies.webview.apis.cache

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

interface CacheManager {

    suspend fun cacheResource(key: String, url: String)

    fun clearCache()

    suspend fun removeCache(key: String): Boolean

    /**
     * 查找 [url] 存放的本地 abs path
     * @param url 资源地址
     * @return 若缓存文件存在则为其绝对路径，否则 null
     */
    suspend fun findCachedPath(key: String, url: String): String?

    suspend fun cacheResources(key: String, urls: List<String>)

    companion object {

        @Volatile
        private var instance: CacheManager? = null

        @JvmStatic
        fun getInstance(
            context: Context,
            okHttpClient: OkHttpClient = OkHttpClient.Builder()
                .connectTimeout(CacheManagerImpl.TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(CacheManagerImpl.TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build()
        ): CacheManager {
            // This is the fast path without the lock. Once an instance exists, the context and
            // client passed on later calls have no effect.
            val cachedInstance = instance
            if (cachedInstance != null) {
                return cachedInstance
            }

            // The second check inside the lock stops two threads that both saw null from each
            // building their own instance.
            synchronized(this) {
                val inner = instance
                if (inner != null) {
                    return inner
                }

                return CacheManagerImpl(context, okHttpClient = okHttpClient).also { instance = it }
            }
        }
    }
}
