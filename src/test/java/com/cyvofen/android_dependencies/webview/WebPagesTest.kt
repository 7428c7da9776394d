package com.cyvofen.android_dependencies.webview

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import testing.AppTest

class WebPagesTest : AppTest() {

    @Test
    fun bridgeAnswersThePageThroughItsModules() {
        val page = openWebPage()
        val webView = page.get().getAppWebView()!!
        assertEquals("https://h5.example.com/page", shadowOf(webView).lastLoadedUrl)

        val info = webView.callHandler("capAppInfo_getAppInfoAsync")
        assertTrue(info.getBoolean("success"))
        assertEquals("device-1", info.getJSONObject("data").getString("deviceId"))

        assertTrue(webView.callHandler("capAppInfo_canIUse", "getAppInfoAsync").getBoolean("success"))
        assertFalse(webView.callHandler("capAppInfo_canIUse", "nothing").getBoolean("success"))
        assertFalse(webView.callHandler("capNothing_nothing").getBoolean("success"))
    }
}
