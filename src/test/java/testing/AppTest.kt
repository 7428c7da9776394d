/*
 * Gives Robolectric tests a fresh app state before each test, and helpers that drive the app from
 * outside as its pages and the Dart side would. resetApp clears the tracked activities and both
 * configs, installs a DartSide listener that answers native-channel calls from dartAnswers, and
 * registers DisplayHost before any activity is built. openWebPage builds a WebViewActivity and
 * drains the main looper. callHandler reaches straight into the page's JavaScript interface.
 * awaitAnswer, awaitUntil and awaitStarted all poll through step, which runs one due main-looper
 * task at a time or else advances the fake clock by 5 ms, and they give up after 3000 rounds.
 * Scripts met while stepping are collected in scripts, but only for the web view set in watched.
 */
package testing

import android.content.Intent
import android.os.Looper
import app.lifecycle.ActivityTracker
import app.lifecycle.AppContextHolder
import com.cyvofen.android_dependencies.activity.IndexActivity
import com.cyvofen.android_dependencies.webview.AppWebView
import com.cyvofen.android_dependencies.webview.types.models.TabConfig
import com.cyvofen.android_dependencies.webview.WebViewActivity
import com.cyvofen.android_dependencies.webview.types.WebViewOption
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import org.robolectric.RobolectricTestRunner

import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import android.os.SystemClock
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/**
 * Base of the tests that run the app under Robolectric: the Dart side answers the native channel,
 * and pages are driven through their web view's bridge as a page would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Replaced in every resetApp, so calls recorded during one test never show in the next.
     */
    lateinit var dart: DartSide.Listener

    /**
     * Each key is a method name answered with its value; any other method gets notImplemented from
     * the listener, so subclasses override this to answer more.
     */
    open fun dartAnswers(): Map<String, Any?> = mapOf("allowAutoOrientation" to false)

    @Before
    fun resetApp() {
        // Activities of earlier tests in the same sandbox are not the app's any more.
        ActivityTracker.activities.clear()
        // Cleared so that configs set by an earlier test in the same process cannot reach this
        // one.
        AppContextHolder.appConfig = null
        AppContextHolder.envConfig = null
        dart = DartSide.listen(answers = dartAnswers())
        // Must be in place before openWebPage or any buildActivity, since DisplayHost acts in
        // onActivityPreCreated, before the activity's onCreate runs.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(DisplayHost)
    }

    /**
     * The host's part: on a device an activity's context is tied to its display; Robolectric's
     * activity contexts are not, and Activity.getDisplay throws without this.
     */
    private object DisplayHost : android.app.Application.ActivityLifecycleCallbacks {
        override fun onActivityPreCreated(activity: android.app.Activity, savedInstanceState: android.os.Bundle?) {
            // Copies the private constant CONTEXT_TYPE_ACTIVITY into the base ContextImpl's
            // mContextType by reflection, so the context counts as an activity's before onCreate
            // asks for the display.
            val contextImpl = Class.forName("android.app.ContextImpl")
            ReflectionHelpers.setField(activity.baseContext, "mContextType", ReflectionHelpers.getStaticField<Int>(contextImpl, "CONTEXT_TYPE_ACTIVITY"))
        }
        override fun onActivityCreated(activity: android.app.Activity, savedInstanceState: android.os.Bundle?) = Unit
        override fun onActivityStarted(activity: android.app.Activity) = Unit
        override fun onActivityResumed(activity: android.app.Activity) = Unit
        override fun onActivityPaused(activity: android.app.Activity) = Unit
        override fun onActivityStopped(activity: android.app.Activity) = Unit
        override fun onActivitySaveInstanceState(activity: android.app.Activity, outState: android.os.Bundle) = Unit
        override fun onActivityDestroyed(activity: android.app.Activity) = Unit
    }

    /**
     * Shared by openWebPage and indexIntent, so every page built here gets the same options.
     */
    val options = WebViewOption("cake", "CakeTest/1.0", "device-1", "默认标题", false, true)

    fun openWebPage(url: String = "https://h5.example.com/page", intent: Intent? = null): ActivityController<WebViewActivity> {
        // Only the default intent gets the options and url extras; a caller's own intent is used
        // as it is and must carry them itself.
        val i = intent ?: Intent(org.robolectric.RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtra(WebViewActivity.EXTRA_WEBVIEW_OPTIONS, options)
            .putExtra(WebViewActivity.EXTRA_INITIAL_URL, url)
        // setup() creates, starts and resumes the activity; idling afterwards runs the work posted
        // during creation before the test looks.
        return Robolectric.buildActivity(WebViewActivity::class.java, i).setup().also { idle() }
    }

    /** IndexActivity's intent with the tabs as Flutter sends them. */
    fun indexIntent(vararg tabs: String) = Intent(RuntimeEnvironment.getApplication(), IndexActivity::class.java)
        .putExtra(IndexActivity.EXTRA_TABS, ArrayList(tabs.map { app.serialization.SerializationUtil.json.decodeFromString(TabConfig.serializer(), it) }))
        .putExtra("extra_webview_options", options)

    /**
     * Runs every task already due on the main looper without moving the clock, unlike step, which
     * runs one task at a time.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Calls window.flutter_inappwebview.callHandler(handler, ...args) as the page's script does and
     * waits for the promise's answer.
     */
    fun AppWebView.callHandler(handler: String, vararg args: String?): JSONObject = awaitAnswer(startHandler(handler, *args))

    /** Starts the call; the answer is read with awaitAnswer. */
    fun AppWebView.startHandler(handler: String, vararg args: String?): String {
        // Takes the object the web view registered under BRIDGE_NAME, as Robolectric's shadow
        // keeps it, and calls it directly on this thread rather than from a loaded page.
        val bridge = shadowOf(this).getJavascriptInterface(AppWebView.BRIDGE_NAME) as AppWebView.JsBridge
        // The counter lives in the companion object, so ids never repeat within the process, even
        // across tests; the answer is matched by this id.
        val id = nextCall.incrementAndGet().toString()
        // The arguments travel as one JSON array string, e.g. ("a", "b") becomes ["a","b"].
        bridge.callHandler(handler, id, JSONArray(args.toList()).toString())
        return id
    }

    /** Scripts that the watched web view evaluated, as step() saw them. */
    var watched: AppWebView? = null
    /**
     * Grows only inside step and only while watched is set.
     */
    val scripts = ArrayList<String>()
    /**
     * Compared by identity, so one evaluation seen over several steps is recorded once, while the
     * same text evaluated again as a new string counts again.
     */
    private var lastScript: String? = null

    /**
     * Checks only the last evaluated script. For id 7 it waits for
     * window.flutter_inappwebview._resolve("7", {...}) and parses the {...} left once the prefix
     * and the closing parenthesis are cut off.
     */
    fun AppWebView.awaitAnswer(id: String): JSONObject {
        val prefix = "window.flutter_inappwebview._resolve(\"$id\", "
        // Rounds with no due task each sleep 5 ms, so this waits up to about 15 seconds of real
        // time.
        repeat(3000) {
            val js = shadowOf(this).lastEvaluatedJavascript
            if (js != null && js.startsWith(prefix)) return JSONObject(js.removePrefix(prefix).removeSuffix(")"))
            step()
        }
        throw AssertionError("no answer to call $id")
    }

    /**
     * Runs the next main-looper task that is due, one at a time so that no script that it evaluates
     * is missed; else lets the clock follow real time while other threads work.
     */
    fun step() {
        val looper = shadowOf(Looper.getMainLooper())
        // The code takes 0 to mean that no task is queued.
        val next = looper.nextScheduledTaskTime.toMillis()
        // A task runs only once its time has come on the fake clock; a post delayed by 20 ms runs
        // after four 5 ms advances.
        if (next != 0L && next <= SystemClock.uptimeMillis()) {
            looper.runOneTask()
            watched?.let { web ->
                val js = shadowOf(web).lastEvaluatedJavascript
                if (js != null && js !== lastScript) scripts += js
                lastScript = js
            }
        } else {
            // The sleep lets background threads make progress in real time, and advancing the fake
            // clock by the same 5 ms lets delayed main-looper tasks come due.
            Thread.sleep(5)
            ShadowSystemClock.advanceBy(Duration.ofMillis(5))
        }
    }

    /** Steps until [done] holds. */
    fun awaitUntil(done: () -> Boolean) {
        // done is checked before each step, so a condition that already holds returns without
        // stepping.
        repeat(3000) { if (done()) return; step() }
        throw AssertionError("condition not met")
    }

    /** The next activity that [activity] started, waiting for work still under way. */
    fun awaitStarted(activity: android.app.Activity): Intent {
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns from the shadow's queue, so it is kept
        // in started rather than read a second time.
        awaitUntil { shadowOf(activity).nextStartedActivity.also { started = it } != null }
        return started!!
    }

    companion object {
        private val nextCall = AtomicInteger()
    }
}
