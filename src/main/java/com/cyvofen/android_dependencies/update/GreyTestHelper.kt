/*
 * Shows an update prompt built from a server result and, once the user confirms, downloads the APK
 * it names and hands it to the system installer. checkGreyTest validates the result and builds a
 * MessageDialog whose buttons depend on the force flag. Confirming launches startDownload on the
 * activity's lifecycleScope. That method streams the file to disk on the IO dispatcher and
 * switches to Main to show and update a LoadingDialog. startInstall runs only if the coroutine is
 * still active and the byte count checks out.
 */
package com.cyvofen.android_dependencies.update

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import app.dialog.DialogLifecycleListener
import app.dialog.LoadingDialog
import app.dialog.MessageDialog
import app.lifecycle.AppContextHolder
import app.serialization.Logger
import com.cyvofen.android_dependencies.BaseActivity
import util.ActivityUtils
import com.cyvofen.android_dependencies.webview.bridge.ApiResult
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object GreyTestHelper {

    const val TAG = "Tag_GreyTestHelper"

    private fun onUpdateCancelled() {
    }

    private fun onUpdateDismissed(neverAskAgain: Boolean?) {
        // Any decline sends saveNoUpdate over the native channel with no arguments, whatever the
        // neverAskAgain value.
        AppContextHolder.nativeChannel.invokeMethod("saveNoUpdate", null)
    }

    fun checkGreyTest(activity: BaseActivity, apiResult: ApiResult?) {
        Logger.debug(TAG, "checkGreyTest: $apiResult")
        // Each guard returns silently, so a null or failed result, a dead activity, or missing or
        // empty data shows no dialog.
        apiResult ?: return
        if (!ActivityUtils.isAlive(activity)) {
            return
        }
        if (!apiResult.success) {
            return
        }
        val map = apiResult.data ?: return
        if (map.isEmpty()) {
            return
        }
        // Only a true Boolean under force counts, so a missing key or the string "true" gives an
        // optional update. A forced update drops the dismiss and never-notice buttons and makes
        // the dialog non-cancelable.
        val isForceUpdate = map["force"] as? Boolean == true
        val showNeverAskAgain = !isForceUpdate
        val desc = map["desc"] as? String
        val dismiss = if (isForceUpdate) null else "暂不更新"
        val neverNotice = if (isForceUpdate) null else "当前版本不再更新"
        val dialog = MessageDialog(activity,
            "版本更新",
            desc,
            "立即更新",
            dismiss,
            neverNotice,
            cancelable = showNeverAskAgain,
            onConfirm = { onForceUpdateConfirmed(activity, apiResult, isForceUpdate, it) },
            onCancel = { onUpdateDismissed(it) },
            onDismiss = { onUpdateCancelled() }
        )
        activity.showDialog(dialog)
    }

    private fun onForceUpdateConfirmed(
        activity: BaseActivity,
        result: ApiResult,
        isForceUpdate: Boolean,
        @Suppress("UNUSED_PARAMETER") neverAskAgain: Boolean?
    ) {
        activity.lifecycleScope.launch {
            // data was checked non-null in checkGreyTest before this callback was wired to the
            // same result, so the !! holds.
            startDownload(activity, result.data!!, isForceUpdate)
        }
    }

    suspend fun startDownload(activity: BaseActivity, data: Map<String, Any?>, isForce: Boolean) {
        withContext(Dispatchers.IO) {
            val downloadUrl = data["downloadUrl"] as? String ?: return@withContext
            // The file goes under the app's private data directory. If the folder can't be
            // created, the download is abandoned before any dialog appears.
            val folder = File(activity.applicationInfo.dataDir, "files/ota_update")
            if (!folder.exists() && !folder.mkdirs()) {
                return@withContext
            }
            // With app name demo and versionCode 42 this gives demo_42.apk. A null envConfig makes
            // the prefix the text null. Any earlier file of that name is deleted first.
            val fileName = AppContextHolder.envConfig?.iflAppName + "_" + data["versionCode"].toString() + ".apk"
            val outputFile = File(folder, fileName)
            if (outputFile.exists()) {
                outputFile.delete()
            }
            val fileUri = Uri.parse("file://${outputFile.absolutePath}")

            // Create progress dialog
            val job = this.coroutineContext[Job]
            val progressDialog = withContext(Dispatchers.Main) {
                // The dialog is cancelable only for optional updates, so a forced download can't
                // be stopped from it. Its maximum of 100 matches the percentage computed below.
                LoadingDialog(activity, !isForce, "下载中...", false, 100).also {
                    it.addListener(object : DialogLifecycleListener {
                        override fun onDialogDismissed() {
                        }

                        override fun onDialogCancel() {
                            job?.cancel()
                        }

                        override fun onDialogShown() {
                        }
                    })
                    activity.showDialog(it)
                }
            }
            try {
                // Open connection
                val connection = URL(downloadUrl).openConnection()
                // A connect or read timeout throws into the catch below, so no install happens.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.connect()
                connection.getInputStream()?.use { inputStream ->
                    FileOutputStream(outputFile).use { outputStream ->
                        // Prepare buffer and other vars
                        val fileLength = connection.contentLength
                        val buffer = ByteArray(4096)
                        var length: Int
                        var downloadSize = 0
                        // Download loop
                        while (inputStream.read(buffer).also { length = it } != -1) {
                            outputStream.write(buffer, 0, length)
                            downloadSize += length
                            withContext(Dispatchers.Main) {
                                // The percentage is bytes so far over the reported length,
                                // rounded. For example, 2048 of 8192 bytes gives 25.
                                val progress = (downloadSize * 1.0f / fileLength * 100).roundToInt()
                                progressDialog.setProgress(progress)
                            }
                            // This check runs after each chunk, so a cancel from the dialog stops
                            // reading. The partial file stays on disk.
                            if (!isActive) {
                                break
                            }
                        }
                        outputStream.flush()
                        Logger.debug(TAG, "downloadSize: $downloadSize fileSize: $fileLength isActive: $isActive")
                        // A length of -1 (none sent, as with chunked transfer) ends with the stream.
                        if (isActive && (fileLength < 0 || fileLength == downloadSize)) {
                            // Install once the whole file has arrived
                            startInstall(activity, fileUri, outputFile)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure is only logged, and the download ends without installing.
                Logger.debug(TAG, e.toString())
            } finally {
                // This runs on every exit from the try and dismisses whatever dialog the activity
                // currently shows, normally the progress dialog.
                withContext(Dispatchers.Main) {
                    activity.dismissCurrentDialog()
                }
            }
        }
    }

    private fun startInstall(activity: Activity, @Suppress("UNUSED_PARAMETER") fileUri: Uri?, file: File) {
        // The activity may have died during the download, and then nothing is installed.
        if (!ActivityUtils.isAlive(activity)) {
            return
        }
        // getUriForFile throws unless a FileProvider with this authority is declared for the
        // package. The read-permission flag lets the installer open the content URI.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.ota_update_provider", file)
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
            .setData(uri)
            .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }
}
