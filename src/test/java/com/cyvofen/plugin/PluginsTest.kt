/*
 * Exercises the ads and common Flutter plugins by sending method calls through DartSide and
 * checking the replies. MainActivity is set up in most tests to give the plugins an activity.
 * OaidHelper's support callback is driven directly with fixed IdSupplier objects, so each support
 * path is covered without the device's ID service.
 */
package com.cyvofen.plugin

import android.graphics.Color
import android.os.Build
import android.provider.Settings
import com.bun.miitmdid.interfaces.IdSupplier
import com.cyvofen.bczCake.MainActivity
import device.identifier.OaidHelper
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import testing.AppTest
import testing.DartSide

class PluginsTest : AppTest() {

    /**
     * ads answers asynchronously, so this waits until the reply has arrived; the common helper
     * reads its reply at once.
     */
    private fun ads(method: String, args: Any? = null) = DartSide.call("ads", method, args).also { awaitUntil { it.answered } }

    private fun common(method: String, args: Any? = null) = DartSide.call("common", method, args)

    @Test
    fun theEngineRegistersBothPluginsAndAttachesThemToTheFlutterActivity() {
        // No Flutter activity yet in this test's app: the plugins have none.
        val fresh = FlutterEngine(RuntimeEnvironment.getApplication())
        // On a fresh engine, before any MainActivity exists, getPlatformVersion fails with error
        // code -1.
        val reply = DartSide.Reply().also { fresh.dartExecutor.binaryMessenger.sendFromDart("common", "getPlatformVersion", null, it) }
        DartSide.idleMain()
        assertEquals("-1", reply.errorCode)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The two plugins format the version differently: common prefixes it with Android, while
        // ads returns the release alone.
        assertEquals("Android ${Build.VERSION.RELEASE}", common("getPlatformVersion").value)
        assertEquals(Build.VERSION.RELEASE, ads("getPlatformVersion").value)
    }

    @Test
    fun adsAnswersIdsThroughTheMsaAndHuaweiStandIns() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Settings.Secure.putString(main.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        assertEquals(Build.VERSION.RELEASE, ads("getPlatformVersion").value)
        assertEquals("a1b2", ads("getAndroidId").value)
        // Asking for the OAID here finds no support, and the answer is success false with support
        // false.
        assertEquals(mapOf("success" to false, "data" to mapOf("support" to false)),
            ads("getIds", mapOf("oaid" to true, "vaid" to false, "aaid" to false)).value)
        // The identifier and ad id checks fail with error code -2 in this environment.
        assertEquals("-2", ads("getIdentifier").errorCode)
        assertEquals("-2", ads("verifyAdId", mapOf("adId" to "x", "limitTracking" to false)).errorCode)
        assertEquals(false, ads("isHarmonyOS").value)
        // Unknown methods are reported as not implemented.
        assertTrue(ads("nothing").notImplemented)
    }

    /**
     * An IdSupplier with fixed ids, whose three flags are chosen per case.
     */
    private class Supplier(val supported: Boolean, val limited: Boolean, val canRequest: Boolean) : IdSupplier {
        override fun isSupported() = supported
        override fun isLimited() = limited
        override fun isSupportRequestOAIDPermission() = canRequest
        override fun getOAID() = "oaid-1"
        override fun getVAID() = "vaid-1"
        override fun getAAID() = "aaid-1"
    }

    /**
     * Sets OaidHelper's private pendingResult and context fields by reflection, as a running
     * request would. It then delivers the supplier through onSupport and returns what reached the
     * reply.
     */
    private fun answer(supplier: IdSupplier?): Any? {
        val helper = OaidHelper()
        val reply = DartSide.Reply()
        ReflectionHelpers.setField(helper, "pendingResult", reply)
        ReflectionHelpers.setField(helper, "context", RuntimeEnvironment.getApplication())
        helper.onSupport(supplier)
        return reply.value
    }

    @Test
    fun oaidSupportPathsAnswerIdsOnlyWhenTrackingIsNotLimited() {
        // Supported and not limited: the answer is success with every id and flag.
        assertEquals(mapOf("success" to true, "data" to mapOf("support" to true, "limit" to false, "isSupportRequestOAIDPermission" to false,
            "oaid" to "oaid-1", "aaid" to "aaid-1", "vaid" to "vaid-1")), answer(Supplier(true, false, false)))
        // Limited tracking answers the plain failure with no ids.
        assertEquals(OaidHelper.failure(), answer(Supplier(true, true, false)))
        // The stand-in service denies the permission request.
        assertEquals(OaidHelper.failure(), answer(Supplier(true, true, true)))
        // An unsupported supplier answers a failure that carries support false; a null supplier
        // answers the plain failure.
        assertEquals(OaidHelper.failure(mapOf("support" to false)), answer(Supplier(false, false, false)))
        assertEquals(OaidHelper.failure(), answer(null))
        // A missing asset yields an empty string rather than an exception.
        assertEquals("", OaidHelper.loadPemFromAssetFile(RuntimeEnvironment.getApplication(), "missing.cert.pem"))
    }

    @Test
    fun commonControlsTheNavigationBarAndReadsTheOrientation() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // "#FF0000" parses to Color.RED, and reading it back gives the colour as #AARRGGBB, here
        // #FFFF0000.
        common("setNavigationBarColor", mapOf("color" to "#FF0000"))
        assertEquals(Color.RED, main.window.navigationBarColor)
        assertEquals("#FFFF0000", common("getNavigationBarColor").value)
        // transparentNaviBar answers the colour in place before the call, then makes the bar
        // transparent.
        assertEquals("#FFFF0000", common("transparentNaviBar").value)
        assertEquals(Color.TRANSPARENT, main.window.navigationBarColor)
        // clearTransparentNaviBar puts the given colour back on the bar.
        common("clearTransparentNaviBar", mapOf("color" to "#00FF00"))
        assertEquals(Color.GREEN, main.window.navigationBarColor)
        assertTrue(common("hasNavigationBar").value is Boolean)
        // The default test configuration is portrait, which reads as PortraitUp.
        assertEquals("PortraitUp", common("currentOrientation").value)
        assertTrue(common("nothing").notImplemented)
    }
}
