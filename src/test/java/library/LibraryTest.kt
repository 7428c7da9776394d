/*
 * Unit-tests shared helpers that the app's pages and plugins build on, each in isolation: date
 * packing, byte conversion, casting, preference delegates, JSON, orientation mapping and a view
 * binding. Most tests need only the Robolectric application. PlatformHandler and
 * OrientationDetector act on a web page activity opened through AppTest. Tests that write
 * FrontendDetectionPrefs clear it again so that no host leaks into other tests.
 */
package library

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.OutcomeReceiver
import android.view.LayoutInflater
import androidx.core.view.WindowCompat
import app.compat.OutcomeReceiverCompat
import app.layout.TwoTextBinding
import app.orientation.OrientationDetector
import app.platform.ChromeStyleMapper
import app.platform.PlatformHandler
import app.prefs.FrontendDetectionPrefs
import app.prefs.lazyPreference
import app.prefs.preference
import app.serialization.AnyJsonSerializer
import app.serialization.AnyMapSerializer
import app.serialization.AnySerializer
import app.serialization.SerializationUtil
import app.serialization.SerializationUtil.fromMap
import app.webview.TypedValueCallback
import codec.datetime.PackedDateTimeCodec
import com.cyvofen.android_dependencies.webview.types.SafeAreaConfig
import com.cyvofen.plugin.common.orientation.NativeOrientation
import io.flutter.embedding.engine.systemchannels.PlatformChannel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testing.AppTest
import util.bytes.IntByteConverter
import java.io.StringWriter

class LibraryTest : AppTest() {

    @Test
    fun packedDateTimeKeepsEachFieldAndFormats() {
        // Packs seven fields into one value, the last being the tail, and each getter reads back
        // what was packed.
        val dt = PackedDateTimeCodec.packWithTail(2024, 1, 29, 13, 45, 30, 9)
        assertEquals(listOf(2024, 1, 29, 13, 45, 30, 9), listOf(PackedDateTimeCodec.getYear(dt), PackedDateTimeCodec.getMonth(dt),
            PackedDateTimeCodec.getDay(dt), PackedDateTimeCodec.getHour(dt), PackedDateTimeCodec.getMinute(dt),
            PackedDateTimeCodec.getSecond(dt), PackedDateTimeCodec.getTail(dt)))
        // clearTail leaves exactly the value pack gives without a tail.
        assertEquals(PackedDateTimeCodec.pack(2024, 1, 29, 13, 45, 30), PackedDateTimeCodec.clearTail(dt))
        // The month is stored from zero, so month 1 formats as 02 and the date reads 20240229; the
        // time follows the T as HHmmss.
        assertEquals("20240229T134530", PackedDateTimeCodec.formatDateTime(dt))
        // Passing true formats only the date part.
        assertEquals("20240229", PackedDateTimeCodec.format(dt, true))

        // Year 123 is zero-padded to 0123 and month 11 formats as 12, which gives 01231231T070605.
        var changed = PackedDateTimeCodec.withYear(dt, 123)
        changed = PackedDateTimeCodec.withMonthAndDay(changed, 11, 31)
        changed = PackedDateTimeCodec.withHour(PackedDateTimeCodec.withMinute(PackedDateTimeCodec.withSecond(changed, 5), 6), 7)
        changed = PackedDateTimeCodec.withTail(changed, 3)
        assertEquals("01231231T070605", PackedDateTimeCodec.formatDateTime(changed))
        assertEquals(3, PackedDateTimeCodec.getTail(changed))
        // withMonthAndDay gives the same value as setting the month and the day separately.
        assertEquals(PackedDateTimeCodec.withDay(PackedDateTimeCodec.withMonth(dt, 11), 31), PackedDateTimeCodec.withMonthAndDay(dt, 11, 31))
        // Days below 1 are kept through the offset.
        assertEquals(-5, PackedDateTimeCodec.getDay(PackedDateTimeCodec.withDay(dt, -5)))

        val writer = StringWriter()
        // writeDateTime and appendDateTime produce the same text, one for a Writer and one for a
        // StringBuilder.
        PackedDateTimeCodec.writeDateTime(writer, dt)
        val builder = StringBuilder()
        PackedDateTimeCodec.appendDateTime(builder, dt)
        assertEquals(writer.toString(), builder.toString())
        // The StringWriter is reused after its buffer is emptied; the true flag again writes only
        // the date.
        PackedDateTimeCodec.writeDateTime(writer.also { it.buffer.setLength(0) }, dt, true)
        assertEquals("20240229", writer.toString())
    }

    @Test
    fun intBytesAreBigEndianAndOutcomeReceiverIsCast() {
        // Bytes come out most significant first: 0x01020304 gives 1,2,3,4, and -256, which is
        // 0xFFFFFF00, gives -1,-1,-1,0.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), IntByteConverter.toBytes(0x01020304))
        assertArrayEquals(byteArrayOf(-1, -1, -1, 0), IntByteConverter.toBytes(-256))
        val receiver = object : OutcomeReceiver<String, Exception> { override fun onResult(result: String) = Unit }
        // asOutcomeReceiver returns the same object cast, passes null through, and throws
        // ClassCastException for anything else.
        assertSame(receiver, OutcomeReceiverCompat.asOutcomeReceiver(receiver))
        assertNull(OutcomeReceiverCompat.asOutcomeReceiver(null))
        assertThrows(ClassCastException::class.java) { OutcomeReceiverCompat.asOutcomeReceiver("text") }
    }

    /**
     * Delegated properties backed by SharedPreferences, with the key as the first argument and the
     * default as the second.
     */
    private class Settings(prefs: android.content.SharedPreferences) {
        var name by prefs.preference("user.name", "guest")
        var count by prefs.preference("count", 0)
        /**
         * lazyPreference takes its key from the property name, so this property reads and writes
         * "seen".
         */
        var seen by prefs.lazyPreference(false)
        var ratio by prefs.preference("ratio", 1.5f)
        /**
         * A List default is not a type the delegate can store, so reading other throws
         * IllegalArgumentException.
         */
        var other by prefs.preference<Any>("other", listOf<String>())
    }

    @Test
    fun preferencesReadAndWriteUnderTheirKeys() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE)
        val settings = Settings(prefs)
        assertEquals("guest", settings.name)
        // Assignments write through at once: the values can be read straight from prefs under
        // their keys.
        settings.name = "cake"
        settings.count = 3
        settings.seen = true
        assertEquals("cake", prefs.getString("user.name", null))
        assertEquals(3, prefs.getInt("count", 0))
        assertEquals(true, prefs.getBoolean("seen", false))
        // ratio was never written, so its Float default comes back.
        assertEquals(1.5f, settings.ratio)
        assertThrows(IllegalArgumentException::class.java) { settings.other }

        // frontendDetection reads the flutter.frontend_detection_res key. The preferences are
        // cleared afterwards so the host stays out of other tests.
        FrontendDetectionPrefs.preferences.edit().putString("flutter.frontend_detection_res", "cdn2.example.com").commit()
        assertEquals("cdn2.example.com", FrontendDetectionPrefs.frontendDetection)
        FrontendDetectionPrefs.preferences.edit().clear().commit()
    }

    @Test
    fun serializationUtilDecodesOrAnswersNull() {
        // Unknown keys are ignored and missing fields keep their defaults. Malformed JSON gives
        // null instead of throwing.
        assertEquals(SafeAreaConfig(top = true), SerializationUtil.fromJson<SafeAreaConfig>("""{"top":true,"unknown":1}"""))
        assertNull(SerializationUtil.fromJson<SafeAreaConfig>("{bad"))
        // Encoding writes every field, defaults included.
        assertEquals("""{"top":false,"left":true,"right":false,"bottom":false}""", SerializationUtil.toJsonString(SafeAreaConfig(left = true)))
        assertEquals(SafeAreaConfig(bottom = true), SerializationUtil.fromJsonClass("""{"bottom":true}""", SafeAreaConfig::class))
        // The JSON literal null decodes to null.
        assertNull(SerializationUtil.fromJsonClass("null", SafeAreaConfig::class))
        assertEquals(listOf(SafeAreaConfig(), SafeAreaConfig(right = true)), SerializationUtil.fromJsonList<SafeAreaConfig>("""[{},{"right":true}]"""))
        // fromMap is an extension declared inside SerializationUtil, so it is called within
        // with(SerializationUtil).
        assertEquals(SafeAreaConfig(bottomColor = 5), with(SerializationUtil) { mapOf<String, Any?>("bottomColor" to 5).fromMap<SafeAreaConfig>() })

        val json = SerializationUtil.json
        // AnyMapSerializer turns JSON numbers without a fraction into Long and those with one into
        // Double. It keeps nulls inside lists and decodes nested objects as maps.
        assertEquals(mapOf("s" to "3", "n" to 3L, "d" to 3.5, "b" to true, "l" to listOf(null, "x"), "m" to mapOf("k" to 1L)),
            json.decodeFromString(AnyMapSerializer, """{"s":"3","n":3,"d":3.5,"b":true,"l":[null,"x"],"m":{"k":1}}"""))
        assertEquals("""{"a":[1,"b",null]}""", json.encodeToString(AnyJsonSerializer, mapOf("a" to listOf(1, "b", null))))
        assertEquals(7L, json.decodeFromString(AnySerializer, "7"))
        // A top-level null cannot be decoded as Any, so it throws.
        assertThrows(IllegalArgumentException::class.java) { json.decodeFromString(AnySerializer, "null") }
    }

    @Test
    fun typedValueCallbackParsesAScriptResult() {
        var parsed: SafeAreaConfig? = null
        // The callback receives the raw string a script evaluation returns and hands onValueParsed
        // the decoded object.
        object : TypedValueCallback<SafeAreaConfig>() {
            override fun onValueParsed(value: SafeAreaConfig?) { parsed = value }
        }.onReceiveValue("""{"top":true}""")
        assertEquals(SafeAreaConfig(top = true), parsed)
    }

    @Test
    fun chromeStyleMapperMapsOrientationsStylesAndModes() {
        // An empty list of orientations maps to -1.
        assertEquals(-1, ChromeStyleMapper.mapOrientations(emptyList()))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ChromeStyleMapper.mapOrientations(listOf("PORTRAIT_UP")))
        // Both portrait directions together become USER_PORTRAIT. In a mixed list the first entry
        // decides: landscape-right first gives REVERSE_LANDSCAPE, and portrait-up first gives
        // PORTRAIT.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, ChromeStyleMapper.mapOrientations(listOf("PORTRAIT_DOWN", "PORTRAIT_UP")))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ChromeStyleMapper.mapOrientations(listOf("LANDSCAPE_RIGHT", "PORTRAIT_UP")))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ChromeStyleMapper.mapOrientations(listOf("PORTRAIT_UP", "LANDSCAPE_RIGHT")))
        // All four orientations give FULL_USER, and a name that is no DeviceOrientation throws.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, ChromeStyleMapper.mapOrientations(PlatformChannel.DeviceOrientation.entries.map { it.name }))
        assertThrows(IllegalArgumentException::class.java) { ChromeStyleMapper.mapOrientations(listOf("UP")) }

        // An unknown brightness name leaves that field null rather than failing.
        val style = ChromeStyleMapper.parseSystemChromeStyle(mapOf("statusBarColor" to 1, "statusBarIconBrightness" to "DARK",
            "systemNavigationBarIconBrightness" to "OTHER"))
        assertEquals(1, style.statusBarColor)
        assertEquals(PlatformChannel.Brightness.DARK, style.statusBarIconBrightness)
        assertNull(style.systemNavigationBarIconBrightness)
        // A null statusBarColor fails with NullPointerException.
        assertThrows(NullPointerException::class.java) { ChromeStyleMapper.parseSystemChromeStyle(mapOf("statusBarColor" to null)) }
        // leanBack maps to LEAN_BACK, and any unknown mode falls back to EDGE_TO_EDGE.
        assertEquals(PlatformChannel.SystemUiMode.LEAN_BACK, ChromeStyleMapper.parseSystemUiMode("leanBack"))
        assertEquals(PlatformChannel.SystemUiMode.EDGE_TO_EDGE, ChromeStyleMapper.parseSystemUiMode("other"))
    }

    @Test
    fun platformHandlerActsOnTheActivity() {
        val activity = openWebPage().get()
        val handler = PlatformHandler(activity)
        // 270 degrees maps to REVERSE_LANDSCAPE. No angle leaves the orientation as it was, and -1
        // goes back to USER_PORTRAIT.
        handler.applyRotationAngle("""{"angle":270}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.requestedOrientation)
        handler.applyRotationAngle("{}")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.requestedOrientation)
        handler.applyRotationAngle("""{"angle":-1}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.requestedOrientation)
        // applySystemUiState answers the mode it applied, and EDGE_TO_EDGE when no state is given.
        assertEquals(PlatformChannel.SystemUiMode.IMMERSIVE_STICKY, handler.applySystemUiState("""{"state":"immersiveSticky"}"""))
        assertEquals(PlatformChannel.SystemUiMode.EDGE_TO_EDGE, handler.applySystemUiState("{}"))

        // DARK status bar icons turn on isAppearanceLightStatusBars, and both bar colours are
        // applied.
        handler.setSystemChromeStyle(mapOf("statusBarColor" to 0x11223344, "statusBarIconBrightness" to "DARK", "systemNavigationBarColor" to 0x55667788))
        val insets = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        assertEquals(0x11223344, activity.window.statusBarColor)
        assertEquals(0x55667788, activity.window.navigationBarColor)
        assertTrue(insets.isAppearanceLightStatusBars)
        // reset puts back the last applied style after the colour was overwritten.
        activity.window.statusBarColor = 0
        handler.reset()
        assertEquals(0x11223344, activity.window.statusBarColor)
        // After release the handler no longer acts on the activity, so LANDSCAPE_LEFT is ignored
        // and USER_PORTRAIT stays.
        handler.release()
        handler.setOrientations(listOf(PlatformChannel.DeviceOrientation.LANDSCAPE_LEFT))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun orientationDetectorReadsPortrait() {
        // The default configuration is portrait, which reads as PortraitUp.
        assertEquals(NativeOrientation.PortraitUp, OrientationDetector().detectOrientation(openWebPage().get()))
    }

    @Test
    @Config(qualifiers = "land")
    fun orientationDetectorReadsLandscape() {
        // With the land qualifier, the same page reads as LandscapeLeft.
        assertEquals(NativeOrientation.LandscapeLeft, OrientationDetector().detectOrientation(openWebPage().get()))
    }

    @Test
    fun twoTextBindingBindsBothTexts() {
        // Inflates the layout with the inflater of a plain activity.
        val binding = TwoTextBinding.inflate(LayoutInflater.from(Robolectric.buildActivity(android.app.Activity::class.java).setup().get()))
        binding.firstText.text = "a"
        binding.secondText.text = "b"
        // firstText has the id first_text, secondText uses the id text, and both sit directly
        // under the root.
        assertEquals(app.R.id.first_text, binding.firstText.id)
        assertEquals(app.R.id.text, binding.secondText.id)
        assertSame(binding.root, binding.firstText.parent)
    }
}
