/*
 * Downloads remote resources into one subfolder per key under the app cache folder and maps a key
 * and url to their local file. cacheResource resolves the target through resourceFile and skips it
 * if it lies outside the cache or is already non-empty. It then claims the key-url pair in the
 * mutex-guarded inFlight set, streams the body into a temp file through downloadFile, and copies
 * it into place. findCachedPath uses the same mapping, so it finds what cacheResource wrote.
 */
package com.cyvofen.android_dependencies.webview.apis.cache

import android.content.Context
import app.serialization.Logger
import com.cyvofen.android_dependencies.webview.Ext.checkWorkerThread
import com.cyvofen.android_dependencies.webview.Ext.md5String
import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 缓存管理
 *
 * 目录结构为
 *  - cacheDir / [businessKey] / [md5(url) + extension]
 *
 * businessKey 不同可放置同名资源；
 */
class CacheManagerImpl(context: Context,
                       cacheDir: String = "prefetch",
                       private val okHttpClient: OkHttpClient) : CacheManager {
    private val mutex = Mutex()
    /**
     * Holds key_url pairs that are downloading and is touched only under mutex. A second caller
     * for the same pair returns at once without waiting.
     */
    private val inFlight = linkedSetOf<String>()

    private val cacheDirectory = File(context.cacheDir, cacheDir)
    // 存储中间产物
    private val tmpDirectory = File(context.cacheDir, "$cacheDir/.tmp")

    /**
     * Each construction discards whatever the tmp folder still holds, then recreates it empty.
     */
    init {
        // 清空
        tmpDirectory.deleteRecursively()
        tmpDirectory.mkdirs()
    }

    override suspend fun cacheResource(key: String, url: String) {
        withContext(Dispatchers.IO) {
            val f = resourceFile(key, url)
            // A key that leads out of the cache folder, such as "../x", caches nothing.
            if (!isInCache(f)) return@withContext
            // A non-empty file counts as cached, while a missing or zero-length file is fetched
            // again.
            if (f.length() > 0) {
                Logger.debug(TAG, "使用缓存 cache: ${f.name} url: $url")
                return@withContext
            }

            val tagName = key + "_" + url
            mutex.withLock {
                // 增加锁，同一时刻只允许一个同名请求
                if (inFlight.contains(tagName)) {
                    Logger.debug(TAG, "忽略: $url")
                    return@withContext
                }

                inFlight += tagName
            }

            // The temp name uses the full url, while f ignores scheme and host. f changes only
            // after a complete non-empty body has arrived.
            val tmpFile = File(tmpDirectory, key + "_" + (url.md5String() ?: url.hashCode()))
            Logger.debug(TAG, "开始下载 tmpFile: ${tmpFile.name} url: $url")
            // Only these three exception types are logged and swallowed, so one bad url does not
            // stop cacheResources. Any other exception propagates after finally.
            try {
                val success = downloadFile(url, tmpFile)
                if (success) {
                    f.parentFile?.mkdirs()
                    tmpFile.copyTo(f, overwrite = true)
                    Logger.debug(TAG, "下载完成: $url")
                }
            } catch (e: IllegalStateException) {
                // 避免异常被吃掉，同时避免某一次预取失败，影响后续
                Logger.warn(TAG, "下载已经开始: $e")
            } catch (e: IOException) {
                Logger.warn(TAG, "下载失败: $e")
            } catch (e: IllegalArgumentException) {
                // A url that OkHttp refuses, such as a relative one, skips only this item.
                Logger.warn(TAG, "下载失败: $e")
            } finally {
                // Releasing the claim here lets a failed pair be retried by a later call. The temp
                // file goes either way.
                mutex.withLock {
                    inFlight -= tagName
                }
                if (tmpFile.exists()) {
                    tmpFile.delete()
                }
            }
        }
    }

    /**
     * cacheDirectory contains tmpDirectory, so the last two steps remove the tmp folder again. The
     * mkdirs in downloadFile recreates it before writing.
     */
    override fun clearCache() {
        tmpDirectory.deleteRecursively()
        tmpDirectory.mkdirs()
        cacheDirectory.deleteRecursively()
        cacheDirectory.mkdirs()
    }

    override suspend fun removeCache(key: String): Boolean {
        val dir = File(cacheDirectory, key)
        // Refuses folders that resolve outside the cache, such as "..", and returns false when
        // nothing was there.
        if (!dir.exists() || !isInCache(dir)) {
            return false
        }
        return dir.deleteRecursively()
    }

    override suspend fun findCachedPath(key: String, url: String): String? {
        val f = resourceFile(key, url)
        return if (f.exists()) {
            f.absolutePath
        } else {
            null
        }
    }

    override suspend fun cacheResources(key: String, urls: List<String>) {
        for (url in urls) {
            cacheResource(key, url)
        }
    }

    /**
     * 下载文件
     *
     * 非主线程调用保证
     *
     * @param url 文件地址
     * @param f 保存文件
     * @return 是否下载成功
     */
    @Throws(IOException::class, IllegalStateException::class)
    private fun downloadFile(url: String, f: File) : Boolean {
        checkWorkerThread("downloadFile")

        f.parentFile?.mkdirs()

        val req = Request.Builder().url(url).get().build()
        okHttpClient.newCall(req).execute().use { res ->
            if (!res.isSuccessful) {
                Logger.warn(TAG, "HTTP ${res.code}")
                return false
            }

            val body = res.body ?: return false
            body.byteStream().use { input ->
                f.outputStream().use { output ->
                    input.copyTo(output)
                    output.flush()
                }
            }

            // An empty body still creates f but counts as failure, so no zero-length file is
            // copied into the cache.
            return f.exists() && f.length() > 0L
        }
    }

    /**
     * The trailing separator makes a sibling such as "prefetch2" fail the test, and canonical
     * paths resolve ".." before comparing.
     */
    private fun isInCache(f: File): Boolean =
        f.canonicalPath.startsWith(cacheDirectory.canonicalPath + File.separator)

    /**
     * 根据 businessKey/url 生成本地文件
     *
     * 通过 [md5String] 消除 url 的一些差异化，但保留其文件后缀
     */
    private fun resourceFile(key: String, url: String): File {
        return File(File(cacheDirectory, key),
                stripSchemeAndHost(url).md5String() + "." + getFileExtension(url))
    }

    companion object {
        private const val TAG = "Tag_CacheManager"

        const val TIMEOUT_MS = 5000L

        fun getFileExtension(urlString: String): String {
            try {
                val urlPath = URL(urlString).path
                val fileName = urlPath.substringAfterLast('/')

                return fileName.lastIndexOf('.').let { lastDotIndex ->
                    if (lastDotIndex > 0 && lastDotIndex < fileName.length - 1) {
                        fileName.substring(lastDotIndex+1)
                    } else {
                        ""
                    }
                }
            } catch (e: MalformedURLException) {
                // ignore
            }

            return ""
        }

        fun stripSchemeAndHost(urlString: String): String {
            try {
                val url = URL(urlString)

                val path = url.path.let { p ->
                    if (p.startsWith("/")) {
                        p.substring(1)
                    } else {
                        p
                    }
                }
                val query = url.query
                val anchor = url.ref

                return buildString {
                    append(path)
                    if (!query.isNullOrEmpty()) append("?$query")
                    if (!anchor.isNullOrEmpty()) append("#$anchor")
                }
            } catch (e: MalformedURLException) {
                Logger.warn(TAG, "removeSchemeAndHost: $e")
            }

            return urlString
        }
    }
}
