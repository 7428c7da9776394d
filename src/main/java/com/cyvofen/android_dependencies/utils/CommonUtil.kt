/*
 * Provides a suspending helper that writes text to a new file in a subdirectory of the app cache
 * directory on the IO dispatcher and returns its absolute path.
 */
package com.cyvofen.android_dependencies.utils

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File
import java.util.UUID

object CommonUtil {
    /**
     * 写文本内容到文件
     */
    suspend fun writeText(context: Context, fileNamePrefix: String, dirName: String, content: String): String {
        return withContext(Dispatchers.IO) {
            val dataCache = File(context.cacheDir,dirName)
            if (!dataCache.exists()) {
                dataCache.mkdirs()
            }
            // Millis plus a random UUID keep names unique, so calls with the same prefix never
            // overwrite each other.
            val file = File(dataCache,"${fileNamePrefix}_${System.currentTimeMillis()}_${UUID.randomUUID()}")
            file.writeText(content)
            file.absolutePath
        }
    }
}
