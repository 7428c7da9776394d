/*
 * Exercises the web page containers under Robolectric: WebViewActivity's bridge, title,
 * orientation, back handling, error view and permission prompts, and IndexActivity's
 * one-page-per-tab pager. Tests reach the page through the web view's callHandler with names of
 * the form module_method, and read back JSON answers with success and data fields. They play the
 * page's side by invoking the shadow's webViewClient and webChromeClient callbacks, and by
 * answering the last evaluated JavaScript through its stored callback. The tab helper reaches into
 * ViewPager2's inner RecyclerView to get the WebViewContainer bound at a position.
 */
package com.cyvofen.android_dependencies.webview

import android.Manifest
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.prefs.FrontendDetectionPrefs
import com.cyvofen.android_dependencies.activity.IndexActivity
import com.cyvofen.android_dependencies.webview.apis.system.OpenInWebViewParam
import com.cyvofen.android_dependencies.webview.types.UIConfig
import com.cyvofen.android_dependencies.webview.types.models.TabConfig
import com.cyvofen.android_dependencies.webview.views.NetworkErrorView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testing.AppTest
import testing.Fixtures
import java.time.Duration

class WebPagesTest : AppTest() {

    @Test
    fun bridgeAnswersThePageThroughItsModules() {
        val page = openWebPage()
        val webView = page.get().getAppWebView()!!
        // The default page from openWebPage is expected to load exactly this url.
        assertEquals("https://h5.example.com/page", shadowOf(webView).lastLoadedUrl)

        val info = webView.callHandler("capAppInfo_getAppInfoAsync")
        assertTrue(info.getBoolean("success"))
        assertEquals("device-1", info.getJSONObject("data").getString("deviceId"))

        // canIUse answers success only for a method the module actually has.
        assertTrue(webView.callHandler("capAppInfo_canIUse", "getAppInfoAsync").getBoolean("success"))
        assertFalse(webView.callHandler("capAppInfo_canIUse", "nothing").getBoolean("success"))
        // An unknown module answers with success false rather than throwing out of the handler.
        assertFalse(webView.callHandler("capNothing_nothing").getBoolean("success"))
        // The script that defines callHandler is injected at document start.
        assertTrue(webView.userContentController.generateWrappedCodeForDocumentStart().contains("window.flutter_inappwebview.callHandler"))
    }

    @Test
    fun webViewActivitySetsUpTitleOrientationAndSystemUi() {
        // Passes a fixed title, no initial orientation and a UIConfig with the status bar turned
        // off.
        val intent = WebViewActivity.createIntent(RuntimeEnvironment.getApplication(), options,
            OpenInWebViewParam("https://h5.example.com/a", staticTitle = "静态标题", initialOrientation = null), UIConfig(statusBar = false))
        val page = openWebPage(intent = intent).get()
        // With no initial orientation the activity asks the Dart side allowAutoOrientation, and
        // the orientation ends as user portrait.
        assertTrue("allowAutoOrientation" in dart.methods())
        assertEquals("静态标题", page.findViewById<TextView>(app.R.id.text).text.toString())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, page.requestedOrientation)

        val plain = openWebPage().get()
        // Without a static title, the title view falls back to this default text.
        assertEquals("默认标题", plain.findViewById<TextView>(app.R.id.text).text.toString())

        // A null options argument still builds a working page that loads the given url.
        val noOptions = openWebPage(intent = WebViewActivity.createIntent(RuntimeEnvironment.getApplication(), null,
            OpenInWebViewParam("https://h5.example.com/b", initialOrientation = null), UIConfig())).get()
        assertEquals("https://h5.example.com/b", shadowOf(noOptions.getAppWebView()).lastLoadedUrl)
    }

    @Test
    fun backAsksThePageWhichMayIntercept() {
        val page = openWebPage().get()
        val webView = page.getAppWebView()!!
        // Back does not finish at once. It evaluates onPagePopCallback in the page and waits for
        // the answer.
        page.onBackPressed()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("onPagePopCallback"))
        // The answer arrives JSON-encoded, so the string intercept comes quoted, and it keeps the
        // activity open.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"intercept\"")
        assertFalse(page.isFinishing)

        page.onBackPressed()
        // A null answer lets the same back press finish the activity.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(page.isFinishing)
    }

    @Test
    fun contentNotReadyInTimeShowsTheErrorView() {
        val url = "https://h5.example.com/primary-school"
        val page = openWebPage(url).get()
        val webView = page.getAppWebView()!!
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        // Advancing the main looper 10 seconds after page start lets the delayed readiness check
        // run, which evaluates window.h5ContentReady.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("window.h5ContentReady", shadowOf(webView).lastEvaluatedJavascript)
        // A false answer means the content never became ready. The error view is shown, the web
        // view is dropped so getAppWebView is null, and frontendDetection is reported to Dart.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        idle()
        assertEquals(View.VISIBLE, page.findViewById<NetworkErrorView>(app.R.id.error_view).visibility)
        assertEquals(null, page.getAppWebView())
        assertTrue("frontendDetection" in dart.methods())
    }

    @Test
    fun loadErrorShowsTheErrorViewAndReloadRebuildsThePage() {
        val page = openWebPage().get()
        val webView = page.getAppWebView()!!
        // Reports an error for the page's own url, which is what makes the activity swap in the
        // error view.
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://h5.example.com/page")
        idle()
        val errorView = page.findViewById<NetworkErrorView>(app.R.id.error_view)
        assertEquals(View.VISIBLE, errorView.visibility)

        // Child index 2 of the error view is taken as its reload control, so a change to the error
        // view's child order changes what this click hits.
        errorView.getChildAt(2).performClick()
        idle()
        assertEquals(View.GONE, errorView.visibility)
        val rebuilt = page.getAppWebView()!!
        // Reload builds a new web view instead of reusing the failed one, and loads the same url
        // into it.
        assertNotSame(webView, rebuilt)
        assertEquals("https://h5.example.com/page", shadowOf(rebuilt).lastLoadedUrl)
    }

    private fun IndexActivity.tabPage(position: Int): WebViewContainer {
        // ViewPager2 keeps its pages in a RecyclerView at child 0.
        // findViewHolderForAdapterPosition returns null for positions not bound, so only laid-out
        // tabs can be fetched.
        val recycler = findViewById<ViewPager2>(app.R.id.view_pager).getChildAt(0) as RecyclerView
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView as WebViewContainer
    }

    @Test
    fun indexShowsOneWebPagePerTabAndSendsEventsToTheShownOne() {
        val index = Robolectric.buildActivity(IndexActivity::class.java,
            indexIntent(Fixtures.tab("home", "https://h5.example.com/home"), Fixtures.tab("mine", "https://h5.example.com/mine"))).setup().get()
        idle()
        val tabs = index.findViewById<TabLayout>(app.R.id.tabs)
        assertEquals(2, tabs.tabCount)
        // In the custom tab view, child 0 holds the icon and child 1 the label.
        val tabView = tabs.getTabAt(1)!!.customView as IndexActivity.CustomTabView
        assertEquals("mine", (tabView.getChildAt(1) as TextView).text.toString())
        // The icon loads in the background, so this polls up to 100 times at 20 ms, about two
        // seconds, before checking it.
        repeat(100) { if ((tabView.getChildAt(0) as android.widget.ImageView).drawable == null) { Thread.sleep(20); idle() } }
        assertTrue((tabView.getChildAt(0) as android.widget.ImageView).drawable != null)

        val home = index.tabPage(0)
        assertEquals("https://h5.example.com/home", shadowOf(home.appWebView).lastLoadedUrl)
        // setNavigationBar called from the home page changes that page's own title view.
        home.appWebView!!.callHandler("capSystem_setNavigationBar", """{"title":"首页标题"}""")
        assertEquals("首页标题", home.findViewById<TextView>(app.R.id.text).text.toString())

        tabs.getTabAt(1)!!.select()
        idle()
        // Submitting the same two tabs again keeps the user's selection on position 1 instead of
        // resetting it.
        index.submitTabs(listOf(Fixtures.tab("home", "https://h5.example.com/home"), Fixtures.tab("mine", "https://h5.example.com/mine"))
            .map { app.serialization.SerializationUtil.json.decodeFromString(TabConfig.serializer(), it) })
        idle()
        assertEquals(1, tabs.selectedTabPosition)

        // A tab icon that fails to load leaves the tab without one, and the app running.
        val crashes = ArrayList<Throwable>()
        // Collects any uncaught exception on this thread instead of letting it end the run, so the
        // test can assert that none occurred. The handler is removed again below.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        // The icon url is pointed at a loopback port so that loading it fails.
        index.submitTabs(listOf(app.serialization.SerializationUtil.json.decodeFromString(TabConfig.serializer(),
            Fixtures.tab("home", "https://h5.example.com/home").replace(Fixtures.ICON, "http://127.0.0.1:1/x.png"))))
        repeat(50) { Thread.sleep(20); idle() }
        Thread.currentThread().uncaughtExceptionHandler = null
        // One tab remains after submitting a single tab config, even though its icon failed.
        assertEquals(1, tabs.tabCount)
        assertEquals(emptyList<Throwable>(), crashes)
    }

    /**
     * Minimal PermissionRequest that records what the web chrome client grants or denies.
     */
    private class Request(private val resources: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://h5.example.com")
        override fun getResources() = resources
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun pagePermissionRequestsGoThroughRuntimePermissions() {
        val page = openWebPage().get()
        val chrome = shadowOf(page.getAppWebView()).webChromeClient
        val app = RuntimeEnvironment.getApplication()

        // With RECORD_AUDIO already held, an audio capture request is granted at once with the
        // same resources, and no dialog is shown.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val mic = Request(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome.onPermissionRequest(mic)
        idle()
        assertTrue(mic.granted!!.contentEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)))

        val camera = Request(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(camera)
        idle()
        // The camera is not held, so the activity asks for CAMERA, and the page request stays
        // pending until the result arrives.
        val asked = shadowOf(page).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.CAMERA))
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertTrue(camera.denied)
        // A denial also records a flag in FrontendDetectionPrefs under a key built from the
        // requested resource.
        assertTrue(FrontendDetectionPrefs.preferences.getBoolean("webview.showPermissionDialog.${PermissionRequest.RESOURCE_VIDEO_CAPTURE}", false))

        // A resource with no matching runtime permission is denied outright.
        val unknown = Request(arrayOf(PermissionRequest.RESOURCE_MIDI_SYSEX))
        chrome.onPermissionRequest(unknown)
        idle()
        assertTrue(unknown.denied)
    }
}
