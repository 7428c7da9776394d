/*
 * Exposes two web-callable operations under the module name "capImage": a storage-permission
 * request, and saving an image from a URL to the device gallery. saveToLocal reads "url" from the
 * JSON parameters and checks permission first. It then gets the bytes either by decoding a base64
 * data URL or by downloading them with OkHttp on the IO dispatcher. The bytes are decoded to a
 * Bitmap, re-encoded as JPEG and written to a URI from createImageUri. That URI is a MediaStore
 * row on Android Q and later, and a file in the public Pictures or Movies folder on earlier
 * versions.
 */
package com.cyvofen.android_dependencies.webview.apis.image

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Base64
import android.webkit.MimeTypeMap
import com.cyvofen.android_dependencies.webview.AppWebView
import com.cyvofen.android_dependencies.webview.apis.PermissionType
import com.cyvofen.android_dependencies.webview.bridge.ApiResult
import okhttp3.OkHttpClient
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import webapi.RegisterableApi
import okhttp3.Request
import org.json.JSONObject

class ImageApi(private val appWebView: AppWebView) : RegisterableApi(appWebView) {
    /**
     * Each key is the name the web side calls, and each maps to a suspend handler that takes the
     * raw parameter string.
     */
    override fun getApis(): Map<String, suspend (String?) -> ApiResult> {
        return mapOf( // 请求存储权限
            "requestStoragePermission" to ::requestStoragePermission,
            // 保存图片到本地
            "saveToLocal" to ::saveToLocal
        )
    }
    override fun getModuleName(): String {
        return "capImage"
    }

    /**
     * Expects JSON such as {"url":"data:image/png;base64,..."}. A null string, malformed JSON or a
     * missing "url" all return ApiResult.argError before permission is checked.
     */
    suspend fun saveToLocal(paramsString: String?): ApiResult {
        val url = try {
            JSONObject(paramsString).getString("url")
    } catch (_: Exception) {
            return ApiResult.argError
    }
    // Permission is checked before any download, and a denied or failed result is returned to the
    // caller unchanged.
    val ret = requestStoragePermission(null)
        if (!ret.success) {
            return ret
        }

            val bytes = createByteArrayFromURL(url)
            // Whatever the source format, the image is re-encoded as JPEG by saveImageToGallery,
            // and a null or empty result becomes a failure with a message.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val saveResult = saveImageToGallery(bitmap, 100)
        if (saveResult.isNullOrEmpty()) {
            return ApiResult(false, null, "保存图片信息失败")
        }
        return ApiResult.success
    }

    /**
     * 通知媒体扫描器更新媒体库
     */
    private fun notifyMediaScanner(uri: Uri?) {
        // On Q and later, the MediaStore insert in createImageUri already registers the item, so
        // the broadcast is only needed for the file URIs built on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { // 低于Android Q才做此操作
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            intent.data = uri
            appWebView.context.sendBroadcast(intent)
        }
    }

    /**
     * Only jpeg, png and jpg data URLs take the base64 path; any other string, including other
     * data URL types, is requested over the network.
     */
    private suspend fun createByteArrayFromURL(url: String): ByteArray {
        // 匹配的URL示例：
        // 1. data:image/jpeg;base64,base64-data...
        // 2. data:image/png;base64,base64-data...
        // 3. data:image/jpg;base64,base64-data...
        val regex = "^data:image/(jpeg|png|jpg);base64,.*$".toRegex()
        if (regex.matches(url)) {
            // Strips the prefix, so "data:image/png;base64,iVBOR..." becomes "iVBOR..." before
            // decoding.
            val base64 = url.replace("^data:image/(jpeg|png|jpg);base64,".toRegex(), "")
            return Base64.decode(base64, Base64.DEFAULT)
        } else {
            // The blocking call runs on the IO dispatcher, and use closes the response. A
            // non-successful status gives an empty array instead of an exception.
            return withContext(Dispatchers.IO) {
                val client = OkHttpClient()
                val request = Request.Builder().url(url).build()
                client.newCall(request).execute().use { response ->
                    return@withContext if (!response.isSuccessful) {
                        // 请求失败
                        byteArrayOf()
                    } else {
                        response.body!!.bytes()
                    }
                }
            }
        }
    }

    /**
     * Chooses the target from the MIME type of suffix: "jpg" maps to image/jpeg and so goes to
     * Pictures. With no name, a millisecond timestamp string is used.
     */
    private fun createImageUri(suffix: String = "", name: String? = null): Uri? {
        val displayName = name ?: System.currentTimeMillis().toString()
        val mimeType = getMimeType(suffix)
        // 假设保存视频和图片的方法非常相似，在这里做一下特殊处理
        val isVideo = (mimeType != null
                && mimeType.startsWith("video"))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val externalUri = if (isVideo) {
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            } else {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }
            // 创建一个file，指定respath
            val values = ContentValues()
            // On Q and later the display name carries no extension; the MIME type set just below
            // tells MediaStore the type.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES)
            if (!TextUtils.isEmpty(mimeType)) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            }
            return appWebView.context.getContentResolver()
                    ?.insert(externalUri, values)
        } else {
            // Before Q only a file URI is built here. For displayName "123" and suffix "jpg" the
            // file is Pictures/123.jpg, and openOutputStream creates it later.
            val path = (if (isVideo) Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES).absolutePath
            else Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES)
                    .absolutePath)
            val file = File(path)
            if (!file.exists()) {
                file.mkdir()
            }
            val targetFile = File(file, if (suffix.length > 0) "$displayName.$suffix" else displayName)
            return Uri.fromFile(targetFile)
        }
    }

    /**
     * Returns null for an empty suffix. The extension is lowercased, so "JPG" and "jpg" give the
     * same type.
     */
    private fun getMimeType(suffix: String): String? {
        if (!TextUtils.isEmpty(suffix)) {
            val mimeTypeMap = MimeTypeMap.getSingleton()
            return mimeTypeMap.getMimeTypeFromExtension(suffix.lowercase())
        }
        return null
    }

    // 请求存储权限
    private suspend fun requestStoragePermission(paramsString: String?): ApiResult {
        return try {
            val hasPermission = PermissionType.Storage.requestPermission(appWebView.context)
            // PERMISSION_DENIED is set only on an explicit denial. An exception from the request
            // gives a null code, so the caller can tell the two cases apart.
            ApiResult(hasPermission, if (hasPermission) null else PERMISSION_DENIED, if (!hasPermission) "相册未授权" else null)
        } catch (e: Exception) {
            ApiResult(false, null, "获取相册权限失败")
        }
    }

    /**
     * 保存图片
     * @param bitmap 图片实例
     * @param quality 质量
     * @param name 名字
     * @return 图片Uri
     */
    private suspend fun saveImageToGallery(bitmap: Bitmap?, quality: Int?, name: String? = null): String? {
        // Returns the saved URI as a string, or null on any failure.
        if (bitmap == null || quality == null) {
            return null
        }
        return withContext(Dispatchers.IO) {
            try {
                val uri = createImageUri("jpg", name)
                if (uri == null) {
                    return@withContext null
                }
                appWebView.context.getContentResolver()
                        .openOutputStream(uri).use { fos ->
                            if (fos == null) {
                                return@withContext null
                            }
                            // The whole JPEG is built in memory first and then written to the
                            // target stream in one call.
                            ByteArrayOutputStream().use { baos ->
                                // 100为不压缩
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                                val jpegImageData = baos.toByteArray()
                                fos.write(jpegImageData)
                            }
                            notifyMediaScanner(uri)
                        }
                return@withContext uri.toString()
            } catch (e: IOException) {
                // 写入失败时返回 null
            } finally {
                // 释放Bitmap
                bitmap.recycle()
            }
            // Reached after an IOException. The finally block recycles the bitmap on every path,
            // so callers must not use it after this call.
            null
        }
    }

    companion object {
        const val TAG = "Tag_ImageApi"
        const val PERMISSION_DENIED = 1001
    }
}
