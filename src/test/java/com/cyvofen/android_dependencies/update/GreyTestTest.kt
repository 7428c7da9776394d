/*
 * Drives the grey-test update flow from the Dart channel. Each test opens a web page, sends a
 * checkGreyTest result whose data carries force, desc, downloadUrl and versionCode, and inspects
 * the dialog fragment the activity shows under the tag "dialog". The private helpers find that
 * fragment and flatten a dialog's content view into its TextViews, so buttons are found by their
 * text. Download tests start a LocalServer and click the confirm button. They then follow the
 * MessageDialog's replacement by a non-cancelable LoadingDialog up to the install intent, with
 * idle() or awaitUntil between each action and its assertions.
 */
package com.cyvofen.android_dependencies.update

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import app.dialog.DialogLifecycleListener
import app.dialog.LoadingDialog
import app.dialog.MessageDialog
import com.cyvofen.android_dependencies.webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import testing.AppTest
import testing.DartSide
import testing.Fixtures
import testing.LocalServer
import java.io.File

class GreyTestTest : AppTest() {

    /**
     * Dialog-only tests keep the default url, and download tests pass a LocalServer url. The
     * versionCode 13900 reappears in the saved file name cake_13900.apk checked in the download
     * test.
     */
    private fun checkGreyTest(force: Boolean, url: String = "http://127.0.0.1:1/app.apk") = DartSide.call(DartSide.NATIVE_CHANNEL, "checkGreyTest",
        """{"success":true,"data":{"force":$force,"desc":"修复问题","downloadUrl":"$url","versionCode":13900}}""")

    /**
     * Returns null when no fragment with that tag is attached, which the no-dialog assertions rely
     * on.
     */
    private fun WebViewActivity.dialog() = supportFragmentManager.findFragmentByTag("dialog")

    /**
     * Walks the tree depth-first in child order. A CheckBox is a TextView subclass, so it is
     * collected too, which lets the forced-update test prove that no checkbox is present.
     */
    private fun View.texts(): List<TextView> = when (this) {
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        is TextView -> listOf(this)
        else -> emptyList()
    }

    /**
     * single fails the test when no TextView, or more than one, has exactly this text, so a
     * missing or duplicated button is caught here.
     */
    private fun MessageDialog.button(text: String) = contentView.texts().single { it.text == text }

    @Test
    fun checkGreyTestShowsTheUpdateDialog() {
        val page = openWebPage().get()
        DartSide.call(DartSide.NATIVE_CHANNEL, "injectEnv", Fixtures.envConfig("wx1"))
        checkGreyTest(force = false)
        // The cast fails the test if the fragment under the tag is absent or is not a
        // MessageDialog.
        val dialog = page.dialog() as MessageDialog
        assertEquals("版本更新", dialog.titleView!!.text)
        val texts = dialog.contentView.texts().map { it.text.toString() }
        assertTrue(texts.containsAll(listOf("修复问题", "立即更新", "暂不更新", "当前版本不再更新")))
        assertTrue(dialog.isCancelable)

        // Picking the second choice must reach the Dart side as a saveNoUpdate call once the main
        // looper has run.
        dialog.button("暂不更新").performClick()
        idle()
        assertTrue("saveNoUpdate" in dart.methods())
    }

    @Test
    fun aForcedUpdateHasOnlyConfirmAndCannotBeCancelled() {
        val page = openWebPage().get()
        checkGreyTest(force = true)
        val dialog = page.dialog() as MessageDialog
        val texts = dialog.contentView.texts().map { it.text.toString() }
        assertTrue("立即更新" in texts)
        // A forced update offers neither way of skipping it, and the dialog cannot be dismissed by
        // back or outside touch.
        assertFalse("暂不更新" in texts || "当前版本不再更新" in texts)
        assertFalse(dialog.isCancelable)
        assertFalse(dialog.contentView.texts().any { it is CheckBox })
    }

    @Test
    fun nothingIsShownForFailedOrEmptyResultsOrADeadActivity() {
        val page = openWebPage()
        // A failed result and a successful one with empty data must both leave the activity
        // without a dialog.
        DartSide.call(DartSide.NATIVE_CHANNEL, "checkGreyTest", """{"success":false,"data":{"force":true}}""")
        DartSide.call(DartSide.NATIVE_CHANNEL, "checkGreyTest", """{"success":true,"data":{}}""")
        assertNull(page.get().dialog())
        // Called directly with data holding only force, the helper still shows a dialog, unlike
        // the empty data sent through the channel above.
        GreyTestHelper.checkGreyTest(page.get(), com.cyvofen.android_dependencies.webview.bridge.ApiResult(true, data = mapOf("force" to true)))
        idle()
        assertTrue(page.get().dialog() is MessageDialog)
        page.get().dismissCurrentDialog()
        // Once the activity is finishing, the same call must not install a new current dialog.
        page.get().finish()
        GreyTestHelper.checkGreyTest(page.get(), com.cyvofen.android_dependencies.webview.bridge.ApiResult(true, data = mapOf("force" to true)))
        idle()
        assertNull(page.get().currentDialog)
    }

    @Test
    fun confirmDownloadsWithProgressAndInstallsThroughTheFileProvider() {
        // Uses 20,000 bytes with a pattern that repeats every 251 bytes, so a truncated, shifted
        // or reordered copy fails the byte-for-byte comparison below.
        val apk = ByteArray(20_000) { (it % 251).toByte() }
        LocalServer(mapOf("/app.apk" to apk)).use { server ->
            val page = openWebPage().get()
            DartSide.call(DartSide.NATIVE_CHANNEL, "injectEnv", Fixtures.envConfig("wx1"))
            checkGreyTest(force = true, url = server.url("/app.apk"))
            (page.dialog() as MessageDialog).button("立即更新").performClick()
            awaitUntil { page.dialog() is LoadingDialog }
            val loading = page.dialog() as LoadingDialog
            // The loading dialog that replaces the prompt is not cancelable, because the update
            // was forced.
            assertFalse(loading.isCancelable)
            val install = awaitStarted(page)
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
            assertEquals("content", install.data!!.scheme)
            // The install uses a content Uri under this provider authority, not a file Uri.
            assertEquals("com.cyvofen.bczCake.ota_update_provider", install.data!!.authority)
            assertEquals(100, loading.indicator.progress)
            // The file lands under the app's files/ota_update directory, named with the
            // versionCode from the result.
            val file = File(page.applicationInfo.dataDir, "files/ota_update/cake_13900.apk")
            assertTrue(apk.contentEquals(file.readBytes()))
            // After the install starts, the loading dialog goes away by itself.
            awaitUntil { page.currentDialog == null }
        }
        // Sent with no length (chunked), the file is installed once the stream ends.
        LocalServer(mapOf("/app.apk" to apk), chunked = true).use { server ->
            val page = openWebPage().get()
            checkGreyTest(force = true, url = server.url("/app.apk"))
            (page.dialog() as MessageDialog).button("立即更新").performClick()
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, awaitStarted(page).action)
        }
    }

    @Test
    fun aFailedDownloadDismissesTheLoadingDialog() {
        LocalServer(emptyMap()).use { server ->
            val page = openWebPage().get()
            checkGreyTest(force = false, url = server.url("/missing.apk"))
            (page.dialog() as MessageDialog).button("立即更新").performClick()
            // Waiting for the server hit as well ensures the dialog vanished after a real failed
            // request, not before any request was made.
            awaitUntil { server.hits["/missing.apk"] != null && page.currentDialog == null }
            assertNull(shadowOf(page).nextStartedActivity)
        }
    }

    @Test
    fun cancellingTheLoadingDialogStopsTheDownload() {
        // 40,000 bytes sent with 300 ms between chunks keeps the download running long enough to
        // cancel it partway through.
        LocalServer(mapOf("/app.apk" to ByteArray(40_000)), chunkDelayMillis = 300).use { server ->
            val page = openWebPage().get()
            checkGreyTest(force = false, url = server.url("/app.apk"))
            (page.dialog() as MessageDialog).button("立即更新").performClick()
            awaitUntil { page.dialog() is LoadingDialog && (page.dialog() as LoadingDialog).indicator.progress > 0 }
            (page.dialog() as LoadingDialog).dialog!!.cancel()
            // Steps repeatedly so any chunks still in flight would have arrived; no started
            // activity then shows the cancel stopped the download before an install.
            repeat(300) { step() }
            assertNull(shadowOf(page).nextStartedActivity)
        }
    }

    @Test
    fun aNonCancelableLoadingDialogBlocksNewDialogs() {
        val page = openWebPage().get()
        val loading = LoadingDialog(page, false, "下载中...", false, 100)
        var shown = 0
        // Counts onDialogShown calls so the test can check that showing fires the listener exactly
        // once.
        loading.addListener(object : DialogLifecycleListener { override fun onDialogShown() { shown++ } })
        page.showDialog(loading)
        idle()
        assertEquals(1, shown)
        // While the non-cancelable loading dialog is current, a new dialog is refused rather than
        // replacing it.
        page.showDialog(MessageDialog(page, "标题", null, onDismiss = {}))
        idle()
        assertSame(loading, page.currentDialog)
        // Dismissal clears both the activity's currentDialog and the attached fragment.
        page.dismissCurrentDialog()
        idle()
        assertNull(page.currentDialog)
        assertNull(page.dialog())
        // The same dialog can be shown again.
        page.showDialog(loading)
        idle()
        assertSame(loading, page.dialog())
    }
}
