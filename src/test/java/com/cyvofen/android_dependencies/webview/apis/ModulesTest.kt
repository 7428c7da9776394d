/*
 * Drives the web page's JavaScript bridge handlers end to end under Robolectric. Each test opens a
 * web page through the AppTest base, calls named handlers on its AppWebView with JSON argument
 * strings, and then checks the result. The result may be the effect on the activity, the intents
 * it starts, the calls recorded on the Dart side or the JSON answer. Handlers that forward to
 * Flutter report success only because dartAnswers gives them a canned reply.
 * AppWXEntryActivity.shouldLaunchLauncher is static state shared by all tests, so any test that
 * changes it sets it back to true.
 */
package com.cyvofen.android_dependencies.webview.apis

import android.Manifest
import app.prefs.FrontendDetectionPrefs
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Base64
import androidx.core.view.WindowCompat
import com.cyvofen.android_dependencies.activity.FlutterContainerActivity
import com.cyvofen.android_dependencies.webview.WebViewActivity
import com.cyvofen.android_dependencies.webview.apis.cache.CacheManager
import com.cyvofen.android_dependencies.webview.apis.payment.PaymentApi
import com.cyvofen.android_dependencies.wxapi.AppWXEntryActivity
import com.cyvofen.bczCake.MainActivity
import com.idlefish.flutterboost.containers.FlutterBoostActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.AppTest
import testing.DartSide
import testing.Fixtures
import testing.LocalServer
import java.io.File

class ModulesTest : AppTest() {
    /**
     * Adds a {"success":true} reply for each listed Dart method; the forwarding handlers below
     * report success only because Dart answers them this way.
     */
    override fun dartAnswers() = super.dartAnswers() + listOf("capSystem_uploadLog", "capSystem_launchUrl", "capSystem_addToCalendar",
        "capSystem_removeCalendarEvent", "capSystem_setFrontendDetectionRes", "setCdnHost", "listCdnHost", "changeSku", "capWechat_shareText")
        .associateWith { """{"success":true}""" }

    @Test
    fun systemEventsActOnThePageContainer() {
        val page = openWebPage().get()
        val web = page.getAppWebView()!!
        // setNavigationBar answers success and writes the title into the page's view with id text.
        assertTrue(web.callHandler("capSystem_setNavigationBar", """{"title":"新标题","bgColor":"#000000"}""").getBoolean("success"))
        assertEquals("新标题", page.findViewById<android.widget.TextView>(app.R.id.text).text.toString())
        // An angle of 90 maps to SCREEN_ORIENTATION_LANDSCAPE.
        web.callHandler("capSystem_changeOrientation", """{"angle":90}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.requestedOrientation)
        // The host did not turn the screen: locking pins the portrait it shows.
        web.callHandler("capSystem_lockOrientation", """{"lock":true}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.requestedOrientation)
        // Unlocking hands rotation back to the user but keeps it within portrait.
        web.callHandler("capSystem_lockOrientation", """{"lock":false}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, page.requestedOrientation)
        // With dark set to false, the insets controller reports isAppearanceLightStatusBars as
        // false.
        web.callHandler("capSystem_setStatusBarDark", """{"dark":false}""")
        assertFalse(WindowCompat.getInsetsController(page.window, page.window.decorView).isAppearanceLightStatusBars)
        web.callHandler("capSystem_changeSafeArea", """{"bottom":true,"bottomColor":"#FF0000"}""")
        // Only bottom was asked for, and the SafeAreaView's bottom flag records it.
        assertTrue(page.findViewById<com.cyvofen.android_dependencies.webview.views.SafeAreaView>(app.R.id.safe_area).bottom)
        // No assertion follows; this call only has to run without throwing.
        web.callHandler("capSystem_changeStatusBarState", """{"state":"immersive"}""")
        web.callHandler("capSystem_setWebViewConfig", """{"hideDefaultSystemContextMenuItems":true}""")
        // Once the default context menu items are hidden, the web view refuses floating action
        // modes, so startActionMode returns null.
        assertNull(web.startActionMode(null, android.view.ActionMode.TYPE_FLOATING))
        // Logout is not handled on the native side; it sends navigateToLogin to Dart.
        web.callHandler("capSystem_logout")
        assertTrue("navigateToLogin" in dart.methods())

        // openInWebView starts a new WebViewActivity carrying the url and leaves the current page
        // open; a null initialOrientation is accepted.
        web.callHandler("capSystem_openInWebView", """{"url":"https://h5.example.com/b","staticTitle":"B","initialOrientation":null}""")
        val opened = shadowOf(page).nextStartedActivity
        assertEquals("https://h5.example.com/b", opened.getStringExtra(WebViewActivity.EXTRA_INITIAL_URL))
        assertFalse(page.isFinishing)
        // The page has no history to go back through, so tryHistoryPop closes it.
        web.callHandler("capSystem_tryHistoryPop")
        assertTrue(page.isFinishing)
    }

    @Test
    fun replaceAndPopCloseThePage() {
        val page = openWebPage().get()
        // Unlike openInWebView, replace both starts the new page and finishes this one.
        page.getAppWebView()!!.callHandler("capSystem_replaceWebView", """{"url":"https://h5.example.com/c","initialOrientation":"landscape"}""")
        assertTrue(page.isFinishing)
        assertEquals("https://h5.example.com/c", shadowOf(page).nextStartedActivity.getStringExtra(WebViewActivity.EXTRA_INITIAL_URL))
        val other = openWebPage().get()
        // navigatorPop finishes the page directly.
        other.getAppWebView()!!.callHandler("capSystem_navigatorPop")
        assertTrue(other.isFinishing)
    }

    @Test
    fun openNativePageOpensFlutterPagesWithLargeDataInAFile() {
        val page = openWebPage().get()
        val web = page.getAppWebView()!!
        // dataJson is a JSON string nested inside the JSON. Small data travels inline in
        // openNativePageParam on the openNative route of FlutterContainerActivity.
        web.callHandler("capSystem_openNativePage", """{"name":"mine","animation":"fade","dataJson":"{\"a\":1}"}""")
        var intent = shadowOf(page).nextStartedActivity
        assertEquals(FlutterContainerActivity::class.java.name, intent.component?.className)
        assertEquals("openNative", intent.getStringExtra(FlutterBoostActivity.EXTRA_URL))
        val params = intent.getSerializableExtra(FlutterBoostActivity.EXTRA_URL_PARAM) as Map<*, *>
        assertTrue((params["openNativePageParam"] as String).contains("\"name\":\"mine\""))

        // A payload this long is written to a file, and only the file's path is passed, under
        // jsonFilePath.
        val large = "x".repeat(100_101)
        web.callHandler("capSystem_openNativePage", """{"name":"about","dataJson":"$large"}""")
        // For large data the start is awaited instead of being read at once.
        intent = awaitStarted(page)
        val file = (intent.getSerializableExtra(FlutterBoostActivity.EXTRA_URL_PARAM) as Map<*, *>)["jsonFilePath"] as String
        assertEquals(large, File(file).readText())

        // nativeHttpLog is mapped to the httpLogListWidget route instead of openNative.
        web.callHandler("capSystem_openNativePage", """{"name":"nativeHttpLog"}""")
        assertEquals("httpLogListWidget", shadowOf(page).nextStartedActivity.getStringExtra(FlutterBoostActivity.EXTRA_URL))
        // Without a name nothing is opened and success is false.
        assertFalse(web.callHandler("capSystem_openNativePage", "{}").getBoolean("success"))
    }

    @Test
    fun systemCallsReachFlutterAndSettings() {
        val page = openWebPage().get()
        val web = page.getAppWebView()!!
        // Each of these is forwarded to Dart under its full handler name, with the argument string
        // passed through unchanged.
        for (func in listOf("uploadLog", "launchUrl", "addToCalendar", "removeCalendarEvent", "setFrontendDetectionRes")) {
            assertTrue(web.callHandler("capSystem_$func", "{}").getBoolean("success"))
            assertEquals("{}", dart.last("capSystem_$func").arguments)
        }
        // setCdnHost reaches Dart under the plain name setCdnHost, without the capSystem_ prefix.
        assertTrue(web.callHandler("capSystem_setCdnHost", """{"host":"cdn"}""").getBoolean("success"))
        assertTrue("setCdnHost" in dart.methods())
        assertTrue(web.callHandler("capSystem_listCdnHost").getBoolean("success"))
        // Handlers that need an argument answer with the argument error text when called with
        // none.
        assertEquals("参数错误", web.callHandler("capSystem_setCdnHost").getString("errorMsg"))
        assertEquals("参数错误", web.callHandler("capSystem_changeOrientation").getString("errorMsg"))

        // openAppSettings opens this app's details screen in the system settings.
        web.callHandler("capSystem_openAppSettings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(page).nextStartedActivity.action)

        // The test goes through the JavascriptInterface object itself, as page script would,
        // passing a callback id and an argument array string.
        val bridge = shadowOf(web).getJavascriptInterface(com.cyvofen.android_dependencies.webview.AppWebView.BRIDGE_NAME) as com.cyvofen.android_dependencies.webview.AppWebView.JsBridge
        bridge.callHandler("capSystem_exitApp", "99", "[]")
        // idle runs the work the bridge call queued; only after that is the page finishing.
        idle()
        assertTrue(page.isFinishing)
    }

    @Test
    fun bizChangeSkuGoesToFlutter() {
        val web = openWebPage().get().getAppWebView()!!
        assertTrue(web.callHandler("capBiz_changeSku", """{"skuId":7}""").getBoolean("success"))
        // The skuId alone is forwarded, as the number 7, not the whole object.
        assertEquals(7, dart.last("changeSku").arguments)
        // A wrong key counts as a missing argument.
        assertEquals("参数错误", web.callHandler("capBiz_changeSku", """{"sku":7}""").getString("errorMsg"))
    }

    @Test
    fun cachePreFetchesOncePerKeyAndUrlAndCleans() {
        val context = RuntimeEnvironment.getApplication()
        // Port 80, as a frontend detection host carries no port.
        LocalServer(mapOf("/a.mp3" to ByteArray(64) { it.toByte() }), port = 80).use { server ->
            val web = openWebPage().get().getAppWebView()!!
            // One item: a key naming the cache folder, and the urls to fetch into it.
            val items = """[{"key":"k1","urls":["${server.url("/a.mp3")}"]}]"""
            assertTrue(web.callHandler("capCache_preFetch", items).getBoolean("success"))
            // The same key and url a second time is served from what is already cached, so the
            // server still has one hit.
            web.callHandler("capCache_preFetch", items)
            assertEquals(1, server.hits["/a.mp3"]!!.get())
            // findCachedPath is suspending, so runBlocking waits for it. The file holds all 64
            // bytes under prefetch/k1.
            val cached = runBlocking { CacheManager.getInstance(context).findCachedPath("k1", server.url("/a.mp3")) }
            assertEquals(64L, File(cached!!).length())
            assertTrue(cached.contains("/prefetch/k1/"))

            // With a frontend detection host, the urls are fetched from that host.
            FrontendDetectionPrefs.preferences.edit().putString("flutter.frontend_detection_res", "127.0.0.1").commit()
            web.callHandler("capCache_preFetch", """[{"key":"k2","urls":["http://cdn.example.com/a.mp3"]}]""")
            assertEquals(2, server.hits["/a.mp3"]!!.get())
            // Clearing the preferences makes later fetches, here and in other tests, use the given
            // urls again.
            FrontendDetectionPrefs.preferences.edit().clear().commit()
            // A url that the HTTP client refuses skips only that item.
            web.callHandler("capCache_preFetch", """[{"key":"k3","urls":["relative/a.mp3","${server.url("/a.mp3")}"]}]""")
            // Only the absolute url reached the server, so the hits go from 2 to 3.
            assertEquals(3, server.hits["/a.mp3"]!!.get())
            // A key that leads out of the cache folder removes nothing outside it.
            val outside = File(context.cacheDir, "keep/a.txt").apply { parentFile!!.mkdirs(); writeText("a") }
            // The key is passed as a JSON string literal. The clean answers false, and
            // cacheDir/keep/a.txt is still there afterwards.
            assertFalse(web.callHandler("capCache_cleanCache", "\"../keep\"").getBoolean("success"))
            assertTrue(outside.exists())

            assertTrue(web.callHandler("capCache_cleanCache", "\"k1\"").getBoolean("success"))
            // A second clean of the same key finds nothing left and answers false.
            assertFalse(web.callHandler("capCache_cleanCache", "\"k1\"").getBoolean("success"))
            // An item without a key or urls is an argument error.
            assertEquals("参数错误", web.callHandler("capCache_preFetch", "[{}]").getString("errorMsg"))
        }
    }

    @Test
    fun imageIsSavedFromDataAndHttpUrlsOnceStorageIsGranted() {
        // The base64 part after the comma of the fixture's data URL is turned into bytes, so the
        // server serves the same PNG.
        val png = Base64.decode(Fixtures.ICON.substringAfter(","), Base64.DEFAULT)
        LocalServer(mapOf("/a.png" to png)).use { server ->
            val page = openWebPage().get()
            val web = page.getAppWebView()!!
            // startHandler leaves the call pending while permission is requested; idle lets the
            // request reach the activity.
            val ask = web.startHandler("capImage_requestStoragePermission")
            idle()
            val asked = shadowOf(page).lastRequestedPermission
            // The denial is fed back with the same request code, which settles the pending call
            // with errorCode 1001.
            page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            assertEquals(1001, web.awaitAnswer(ask).getInt("errorCode"))

            // Once READ_MEDIA_IMAGES is granted, the request answers success straight away.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
            assertTrue(web.callHandler("capImage_requestStoragePermission").getBoolean("success"))
            // Saving works both from a data URL and from an http URL.
            assertTrue(web.callHandler("capImage_saveToLocal", """{"url":"${Fixtures.ICON}"}""").getBoolean("success"))
            assertTrue(web.callHandler("capImage_saveToLocal", """{"url":"${server.url("/a.png")}"}""").getBoolean("success"))
            assertEquals("参数错误", web.callHandler("capImage_saveToLocal", "{}").getString("errorMsg"))
        }
    }

    @Test
    fun weChatCallsGoToFlutterWithoutRelaunchingTheLauncher() {
        val web = openWebPage().get().getAppWebView()!!
        // shareText is forwarded to Dart with its arguments unchanged, and the call leaves
        // shouldLaunchLauncher false.
        assertTrue(web.callHandler("capWechat_shareText", """{"text":"hi"}""").getBoolean("success"))
        assertEquals("""{"text":"hi"}""", dart.last("capWechat_shareText").arguments)
        assertFalse(AppWXEntryActivity.shouldLaunchLauncher)
        // The flag is static and shared by tests, so it is set back to true.
        AppWXEntryActivity.shouldLaunchLauncher = true
    }

    @Test
    fun paymentsAnswerThatNeitherAppIsInstalledAndWeChatResultsSettleAPendingPay() {
        val web = openWebPage().get().getAppWebView()!!
        // The Alipay handler takes the raw order string. With no Alipay app present, it answers
        // with an error instead of paying.
        assertEquals("支付宝未安装", web.callHandler("capPayment_alipay", "app_id=1").getString("errorMsg"))
        // injectEnv gives the native side an environment config with app id wx123, the same id the
        // pay request carries.
        DartSide.call(DartSide.NATIVE_CHANNEL, "injectEnv", Fixtures.envConfig("wx123"))
        assertEquals("微信未安装", web.callHandler("capPayment_wechatPay", """{"appid":"wx123"}""").getString("errorMsg"))
        assertEquals("参数错误", web.callHandler("capPayment_alipay").getString("errorMsg"))

        // This is the single PaymentApi registered in the web view's api container.
        val payment = web.apiContainer.apis.filterIsInstance<PaymentApi>().single()
        // UNDISPATCHED runs waitForPaymentResult up to its first suspension right here, so the
        // wait is pending before any result is delivered.
        val failed = GlobalScope.async(start = CoroutineStart.UNDISPATCHED) { payment.waitForPaymentResult() }
        // A result with errCode -2 settles the pending wait as a failure whose errorMsg is the
        // result's errStr.
        PaymentApi.handlePaymentResult(PayResp().apply { errCode = -2; errStr = "用户取消" })
        assertEquals("用户取消", runBlocking { failed.await() }.errorMsg)

        val paid = GlobalScope.async(start = CoroutineStart.UNDISPATCHED) { payment.waitForPaymentResult() }
        // A result can also arrive through the entry activity's onResp. errCode 0 settles the wait
        // as a success once the looper is idled.
        val entry = Robolectric.buildActivity(AppWXEntryActivity::class.java, Intent()).create().get()
        entry.onResp(PayResp().apply { errCode = 0 })
        idle()
        assertTrue(runBlocking { paid.await() }.success)
    }

    @Test
    fun weChatEntryRelaunchesTheLauncherUnlessToldNot() {
        // Created with a WeChat command type extra, the entry activity starts MainActivity, passes
        // an Intent along under KEY_FLUWX_EXTRA and finishes.
        val entry = Robolectric.buildActivity(AppWXEntryActivity::class.java, Intent().putExtra("_wxapi_command_type", 5)).create().get()
        val launcher = shadowOf(entry).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launcher.component?.className)
        assertNotNull(launcher.getParcelableExtra<Intent>("KEY_FLUWX_EXTRA"))
        assertTrue(entry.isFinishing)

        // With the flag off nothing is started, and afterwards the flag is back to true, so
        // clearing it covers one creation only.
        AppWXEntryActivity.shouldLaunchLauncher = false
        val quiet = Robolectric.buildActivity(AppWXEntryActivity::class.java, Intent()).create().get()
        assertNull(shadowOf(quiet).nextStartedActivity)
        assertTrue(AppWXEntryActivity.shouldLaunchLauncher)
    }
}
