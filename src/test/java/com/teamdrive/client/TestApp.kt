package com.teamdrive.client

import android.app.Application
import androidx.core.content.FileProvider
import com.alteria.nativecomponents.QmlApi
import com.alteria.nativecomponents.StartupActivity
import com.teamdrive.client.host.NativeHost
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

val app: Application
    get() = RuntimeEnvironment.getApplication()

/** forgets the QmlApi of an earlier test (its companion outlives a test) and the host calls. */
fun resetApp() {
    // the host sets the translated texts when it starts
    QmlApi.Translated.PREPARING_UPLOAD = "Preparing upload"
    QmlApi::class.java.getDeclaredField("instanceInitialized").apply { isAccessible = true }.setBoolean(null, false)
    NativeHost.calls.clear()
    // FileProvider keeps the roots it found first; every test has its own app folders
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}

/** launches the app as Android does: the launcher intent to StartupActivity, which starts QmlApi. */
fun launchApp(): ActivityController<QmlApi> {
    Robolectric.buildActivity(StartupActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    return Robolectric.buildActivity(QmlApi::class.java, shadowOf(app).nextStartedActivity).setup()
}
