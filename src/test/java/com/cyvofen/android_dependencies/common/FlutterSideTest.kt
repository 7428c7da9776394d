/*
 * Robolectric tests that play the Dart side against the native code. DartSide.call sends a method
 * call over the native channel and returns its result, and the inherited dart record keeps the
 * calls that native code made to Flutter. Activities are built and driven with Robolectric, and
 * the intents they start are read back through shadowOf. DartSide.idleMain runs work posted to the
 * main looper; tests need it before asserting on anything sent from another thread or after a
 * delay.
 */
package com.cyvofen.android_dependencies.common

import android.app.Activity
import android.content.Intent
import android.os.Looper
import app.lifecycle.AppContextHolder
import app.serialization.Logger
import com.cyvofen.android_dependencies.activity.FlutterContainerActivity
import com.cyvofen.android_dependencies.activity.IndexActivity
import com.cyvofen.android_dependencies.webview.WebViewActivity
import com.cyvofen.android_dependencies.webview.apis.payment.PaymentApi
import com.cyvofen.android_dependencies.webview.types.WebViewOption
import com.cyvofen.bczCake.MainActivity
import com.idlefish.flutterboost.FlutterBoost
import com.idlefish.flutterboost.FlutterBoostRouteOptions
import com.idlefish.flutterboost.containers.FlutterBoostActivity
import com.ryanheise.audioservice.AudioServicePlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import testing.AppTest
import testing.DartSide
import testing.DartSide.NATIVE_CHANNEL
import testing.Fixtures

class FlutterSideTest : AppTest() {

    @Test
    fun isNativePageExistAnswersWhileIndexLives() {
        // Before any index exists the answer is false. While one lives, only the name Index
        // answers true, and destroying it turns the answer back to false.
        assertEquals(false, DartSide.call(NATIVE_CHANNEL, "isNativePageExist", mapOf("name" to "Index")).value)
        val index = Robolectric.buildActivity(IndexActivity::class.java, indexIntent(Fixtures.tab("home", "https://h5.example.com/home"))).setup()
        assertEquals(true, DartSide.call(NATIVE_CHANNEL, "isNativePageExist", mapOf("name" to "Index")).value)
        assertEquals(false, DartSide.call(NATIVE_CHANNEL, "isNativePageExist", mapOf("name" to "Other")).value)
        index.pause().stop().destroy()
        assertEquals(false, DartSide.call(NATIVE_CHANNEL, "isNativePageExist", mapOf("name" to "Index")).value)
    }

    @Test
    fun refreshIndexTabsChangesTheLiveIndex() {
        val index = Robolectric.buildActivity(IndexActivity::class.java, indexIntent(Fixtures.tab("home", "https://h5.example.com/home"))).setup().get()
        // The live index takes the new list and grows to two tabs. Text that is not JSON returns
        // no error code and leaves the tabs as they were, while an empty array removes them all.
        DartSide.call(NATIVE_CHANNEL, "refreshIndexTabs",
            "[${Fixtures.tab("home", "https://h5.example.com/home")},${Fixtures.tab("mine", "https://h5.example.com/mine")}]")
        assertEquals(2, index.adapter.itemCount)
        assertEquals("mine", index.adapter.tabs[1].name)
        assertNull(DartSide.call(NATIVE_CHANNEL, "refreshIndexTabs", "not json").errorCode)
        assertEquals(2, index.adapter.itemCount)
        assertNull(DartSide.call(NATIVE_CHANNEL, "refreshIndexTabs", "[]").errorCode)
        assertEquals(0, index.adapter.itemCount)
    }

    @Test
    fun exitAppFinishesEveryActivityAndClearsWebViewCaches() {
        val page = openWebPage().get()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With clearWebViewCache true, the web page's activity and the app activity both start
        // finishing, and the page's web view has its cache cleared.
        DartSide.call(NATIVE_CHANNEL, "exitApp", mapOf("clearWebViewCache" to true))
        // The clock is not moved on, so the process exit after the delay does not run.
        assertTrue(page.isFinishing && main.isFinishing)
        assertTrue(shadowOf(page.getAppWebView()).wasClearCacheCalled())
    }

    @Test
    fun injectEnvStoresTheConfigAndRegistersWeChat() {
        // A good config is stored and the payment module's wxApi is created. A config that fails
        // to parse clears the stored config to null instead of keeping the old one.
        DartSide.call(NATIVE_CHANNEL, "injectEnv", Fixtures.envConfig("wx123"))
        assertEquals("wx123", AppContextHolder.envConfig?.wxAppId)
        assertNotNull(PaymentApi.wxApi)
        DartSide.call(NATIVE_CHANNEL, "injectEnv", "{bad")
        assertNull(AppContextHolder.envConfig)
    }

    @Test
    fun injectAppCommonStoresTheConfigOrNullForBadJson() {
        val config = """{"iOSVersion":"1","xiaomiVersion":"1","huaweiVersion":"1","oppoVersion":"1","vivoVersion":"1","samsungVersion":"1",
            "honorVersion":"1","baiduVersion":"1","initActiveIndex":0,"agreementVersion":"1","userAgreementUrl":"u","privacyPolicyUrl":"p",
            "aboutUsInfos":[],"collectionInfo":"","thirdParty":"","salesLink":"","cdnTimeoutMillisecond":2000}"""
        // The cdnTimeoutMillisecond set here becomes the default timeout of Roar.prepare. JSON
        // that is not an object, such as an empty array, leaves appConfig null.
        DartSide.call(NATIVE_CHANNEL, "injectAppCommon", config)
        assertEquals(2000, AppContextHolder.appConfig?.cdnTimeoutMillisecond)
        DartSide.call(NATIVE_CHANNEL, "injectAppCommon", "[]")
        assertNull(AppContextHolder.appConfig)
    }

    @Test
    fun preInitAnswersTrue() {
        // preInit answers true when given an app key and a channel.
        assertEquals(true, DartSide.call(NATIVE_CHANNEL, "preInit", mapOf("appkey" to "key", "channel" to "test")).value)
    }

    @Test
    fun nativeToLoginOpensTheAppActivityWhichAsksFlutterToPushLogin() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The call starts the app activity with navigate_login as its method extra. Delivering
        // that intent back makes it push the Flutter login route with clearTasks true and the
        // caller's from value.
        DartSide.call(NATIVE_CHANNEL, "nativeToLogin", mapOf("from" to "web"))
        val intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertEquals("navigate_login", intent.getStringExtra("extra_method_name"))

        main.newIntent(intent)
        val push = dart.last("pushFlutter").arguments as Map<*, *>
        assertEquals(mapOf("route" to "login", "clearTasks" to true, "from" to "web"), push)
    }

    @Test
    fun mainActivityTakesTheAudioServiceEngineAndStartsAtSplash() {
        // The app activity starts at the splash route on the engine held by the audio service
        // plugin. Once posted work has run, the status bar has a light appearance, which means
        // dark icons.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("splash", main.getUrl())
        assertEquals(AudioServicePlugin.getFlutterEngine(main), main.flutterEngine)
        DartSide.idleMain()
        assertTrue(androidx.core.view.WindowCompat.getInsetsController(main.window, main.window.decorView).isAppearanceLightStatusBars)
    }

    @Test
    fun nativeRoutesOpenIndexAndWebViewAndRefuseOthers() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val delegate = FlutterBoost.instance().getPlugin().delegate
        // The index route starts IndexActivity with the parsed tabs and the web view options. With
        // tabConfigs that are not JSON, the activity still starts but carries no tabs.
        delegate.pushNativeRoute(FlutterBoostRouteOptions.Builder().pageName("index")
            .arguments(mapOf("tabConfigs" to "[${Fixtures.tab("home", "https://h5.example.com/home")}]", "webViewOptions" to Fixtures.webViewOptions)).build())
        val index = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(IndexActivity::class.java.name, index.component?.className)
        assertEquals(1, (index.getSerializableExtra("extra_tabs") as List<*>).size)
        assertEquals("cake", (index.getSerializableExtra("extra_webview_options") as WebViewOption).appName)
        delegate.pushNativeRoute(FlutterBoostRouteOptions.Builder().pageName("index").arguments(mapOf("tabConfigs" to "not json")).build())
        assertNull(shadowOf(main).nextStartedActivityForResult.intent.getSerializableExtra("extra_tabs"))

        // The webView route starts WebViewActivity with the given URL as its initial URL.
        delegate.pushNativeRoute(FlutterBoostRouteOptions.Builder().pageName("webView")
            .arguments(mapOf("url" to "https://h5.example.com/a", "webViewOptions" to Fixtures.webViewOptions)).build())
        val web = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(WebViewActivity::class.java.name, web.component?.className)
        assertEquals("https://h5.example.com/a", web.getStringExtra(WebViewActivity.EXTRA_INITIAL_URL))

        // A page name with no native route throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            delegate.pushNativeRoute(FlutterBoostRouteOptions.Builder().pageName("nothing").build())
        }
    }

    @Test
    fun flutterRoutesOpenContainersOrTheAppActivity() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A Flutter page other than login opens in a FlutterContainerActivity whose URL extra is
        // the page name; login opens the app activity instead.
        FlutterBoost.instance().open(FlutterBoostRouteOptions.Builder().pageName("mine").arguments(mapOf("id" to 1)).build())
        val container = shadowOf(main).nextStartedActivity
        assertEquals(FlutterContainerActivity::class.java.name, container.component?.className)
        assertEquals("mine", container.getStringExtra(FlutterBoostActivity.EXTRA_URL))
        FlutterBoost.instance().open(FlutterBoostRouteOptions.Builder().pageName("login").build())
        assertEquals(MainActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun containerStartedFromTheAudioNotificationFinishes() {
        // A container launched from the audio notification finishes during create.
        val intent = Intent(RuntimeEnvironment.getApplication(), FlutterContainerActivity::class.java)
            .putExtra(AudioServicePlugin.EXTRA_FROM_NOTIFY, true)
        assertTrue(Robolectric.buildActivity(FlutterContainerActivity::class.java, intent).create().get().isFinishing)
    }

    @Test
    fun loggerSendsToFlutterAndPostsFromOtherThreads() {
        // Log lines reach Flutter as a level letter plus "[tag]", four spaces and the message. A
        // call from a worker thread is only posted, so it arrives once the main looper runs.
        Logger.warn("Tag_Test", "hello")
        assertEquals(mapOf("level" to "W", "msg" to "[Tag_Test]    hello"), dart.last("log").arguments)
        Thread { Logger.error("Tag_Test", "from worker") }.apply { start(); join() }
        assertFalse(dart.calls.any { it.arguments == mapOf("level" to "E", "msg" to "[Tag_Test]    from worker") })
        DartSide.idleMain()
        assertTrue(dart.calls.any { it.arguments == mapOf("level" to "E", "msg" to "[Tag_Test]    from worker") })
    }

    @Test
    fun aBlockedMainLooperIsReportedAsFreeze() {
        // The test writes the main looper's dispatch start and finish lines itself, 1300 ms apart.
        // The freeze detector reports the gap as a freeze_detection logEvent whose cost is at
        // least 1000 ms.
        val printer = ReflectionHelpers.getField<android.util.Printer>(Looper.getMainLooper(), "mLogging")
        printer.println(">>>>> Dispatching to Handler (test) null: 0")
        Thread.sleep(1300)
        printer.println("<<<<< Finished to Handler (test) null")
        DartSide.idleMain()
        val event = dart.last("logEvent").arguments as Map<*, *>
        assertEquals("freeze_detection", event["name"])
        assertTrue(((event["extra"] as Map<*, *>)["cost"] as Long) >= 1000)
    }
}
