package com.teamdrive.client

import android.content.Intent
import android.content.pm.ActivityInfo
import com.alteria.nativecomponents.QmlApi
import com.teamdrive.client.host.NativeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

@RunWith(AppRunner::class)
class AppTest {
    @Before
    fun setUp() = resetApp()

    @Test
    fun launchStartsQmlApiWithSplashScreen() {
        val qmlApi = launchApp().get()
        assertEquals(Intent.ACTION_MAIN, qmlApi.intent.action)
        assertTrue(qmlApi.mSplashScreen!!.isShowing)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, qmlApi.requestedOrientation)
        assertTrue("signalAppInBackground(false)" in NativeHost.calls)

        val splash = qmlApi.mSplashScreen!!
        QmlApi.hideSplashScreen()
        ShadowLooper.idleMainLooper()
        assertTrue(!splash.isShowing)
        assertNull(qmlApi.mSplashScreen)
    }
}
