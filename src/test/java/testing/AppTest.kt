package testing

import android.content.Intent
import android.os.Looper
import app.lifecycle.ActivityTracker
import com.cyvofen.android_dependencies.webview.AppWebView
import com.cyvofen.android_dependencies.webview.WebViewActivity
import com.cyvofen.android_dependencies.webview.types.WebViewOption
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/**
 * Base of the tests that run the app under Robolectric: the Dart side answers the native channel,
 * and pages are driven through their web view's bridge as a page would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var dart: DartSide.Listener

    open fun dartAnswers(): Map<String, Any?> = mapOf("allowAutoOrientation" to false)

    @Before
    fun resetApp() {
        // Activities of earlier tests in the same sandbox are not the app's any more.
        ActivityTracker.activities.clear()
        dart = DartSide.listen(answers = dartAnswers())
    }

    val options = WebViewOption("cake", "CakeTest/1.0", "device-1", "默认标题", false, true)

    fun openWebPage(url: String = "https://h5.example.com/page", intent: Intent? = null): ActivityController<WebViewActivity> {
        val i = intent ?: Intent(org.robolectric.RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtra(WebViewActivity.EXTRA_WEBVIEW_OPTIONS, options)
            .putExtra(WebViewActivity.EXTRA_INITIAL_URL, url)
        return Robolectric.buildActivity(WebViewActivity::class.java, i).setup().also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Calls window.flutter_inappwebview.callHandler(handler, ...args) as the page's script does and
     * waits for the promise's answer.
     */
    fun AppWebView.callHandler(handler: String, vararg args: String?): JSONObject = awaitAnswer(startHandler(handler, *args))

    /** Starts the call; the answer is read with awaitAnswer. */
    fun AppWebView.startHandler(handler: String, vararg args: String?): String {
        val bridge = shadowOf(this).getJavascriptInterface(AppWebView.BRIDGE_NAME) as AppWebView.JsBridge
        val id = nextCall.incrementAndGet().toString()
        bridge.callHandler(handler, id, JSONArray(args.toList()).toString())
        return id
    }

    fun AppWebView.awaitAnswer(id: String): JSONObject {
        val prefix = "window.flutter_inappwebview._resolve(\"$id\", "
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val js = shadowOf(this).lastEvaluatedJavascript
            if (js != null && js.startsWith(prefix)) return JSONObject(js.removePrefix(prefix).removeSuffix(")"))
            Thread.sleep(10)
        }
        throw AssertionError("no answer to call $id")
    }

    /** The next activity that [activity] started, waiting for work still under way. */
    fun awaitStarted(activity: android.app.Activity): Intent {
        repeat(500) {
            shadowOf(activity).nextStartedActivity?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        throw AssertionError("nothing started")
    }

    companion object {
        private val nextCall = AtomicInteger()
    }
}
