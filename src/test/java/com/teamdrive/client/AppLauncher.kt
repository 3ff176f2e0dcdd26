package com.teamdrive.client

import android.content.pm.ActivityInfo
import android.view.WindowManager
import com.alteria.nativecomponents.QmlApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/** Starts the app as Android does (see launchApp) and prints what a user sees; the host stand-in prints its calls. */
@RunWith(AppRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        val qmlApi = launchApp().get()
        println("QmlApi started with: ${qmlApi.intent}")
        val splash = qmlApi.mSplashScreen
        println("splash screen shown: ${splash?.isShowing}")
        println("orientation: " + if (qmlApi.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) "portrait (phone)" else "any (tablet)")
        println("screenshots allowed: ${qmlApi.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE == 0}")

        QmlApi.hideSplashScreen()
        ShadowLooper.idleMainLooper()
        println("splash screen shown after hideSplashScreen: ${splash?.isShowing}")
    }
}
