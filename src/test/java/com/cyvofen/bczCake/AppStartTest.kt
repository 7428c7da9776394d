/*
 * Checks the wiring the app has in place right after start. This covers the application class, the
 * FlutterBoost engine, the shared context holder, the tracked resumed activity, the checkLogin
 * call on a second launcher intent, and a reply from the native channel handler.
 */
package com.cyvofen.bczCake

import android.content.Intent
import app.lifecycle.ActivityTracker
import app.lifecycle.AppContextHolder
import com.idlefish.flutterboost.FlutterBoost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import testing.AppTest
import testing.DartSide

/**
 * The README's start: the host creates CakeApplication and launches MainActivity;
 * what reaches the Dart side is printed.
 */
class AppStartTest : AppTest() {

    @Test
    fun startsTheAppAndLaunchesMainActivity() {
        val app = RuntimeEnvironment.getApplication()
        println("[host] application: ${app.javaClass.name}")
        assertTrue(app is CakeApplication)
        assertTrue(FlutterBoost.instance().engine != null)
        assertSame(app.applicationContext, AppContextHolder.context)

        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        // idleMain drains queued main-thread work, so the tracker has seen the resume before it is
        // checked.
        DartSide.idleMain()
        println("[host] ${controller.get().javaClass.simpleName} is ${controller.get().lifecycleStateName()}")
        assertSame(controller.get(), ActivityTracker.resumedActivity?.get())

        // The app is opened again from the launcher: Flutter is asked to check the login.
        controller.newIntent(launcher)
        assertTrue("checkLogin" in dart.methods())

        // The native channel's handler answers the Dart side.
        val reply = DartSide.call(DartSide.NATIVE_CHANNEL, "isNativePageExist", mapOf("name" to "Index"))
        println("[host] isNativePageExist(Index) answered ${reply.value}")
        assertEquals(false, reply.value)
    }

    /**
     * This only tells finishing apart from not finishing; any activity that is not finishing is
     * printed as resumed.
     */
    private fun MainActivity.lifecycleStateName() = if (isFinishing) "finishing" else "resumed"
}
