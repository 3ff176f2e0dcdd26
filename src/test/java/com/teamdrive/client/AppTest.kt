package com.teamdrive.client

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.view.WindowManager
import androidx.core.content.FileProvider
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.alteria.nativecomponents.JFileWatcher
import com.alteria.nativecomponents.JInterprocessService
import com.alteria.nativecomponents.QmlApi
import com.alteria.nativecomponents.StartupActivity
import com.teamdrive.client.host.NativeHost
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(AppRunner::class)
class AppTest {
    @Before
    fun setUp() = resetApp()

    private fun pendingUploads() = File(app.cacheDir, "PendingUploads")

    /** hands an intent to the running app through StartupActivity, as Android does. */
    private fun deliver(intent: Intent) {
        intent.setClass(app, StartupActivity::class.java)
        Robolectric.buildActivity(StartupActivity::class.java, intent).setup()
    }

    private fun send(vararg uris: Uri) = Intent(if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE).apply {
        type = "*/*"
        if (uris.size == 1) putExtra(Intent.EXTRA_STREAM, uris[0]) else putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(*uris))
    }

    private fun shareText(subject: String) = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "https://example.com/page")
        putExtra(Intent.EXTRA_SUBJECT, subject)
    }

    @Test
    fun launchStartsQmlApiWithSplashScreen() {
        val qmlApi = launchApp().get()
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME, qmlApi.intent.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME))
        assertTrue(qmlApi.mSplashScreen!!.isShowing)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, qmlApi.requestedOrientation)
        assertTrue("signalAppInBackground(false)" in NativeHost.calls)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        assertEquals("File monitoring", manager.getNotificationChannel(JFileWatcher.CHANNEL_ID).name)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(qmlApi).lastRequestedPermission.requestedPermissions)

        val splash = qmlApi.mSplashScreen!!
        QmlApi.hideSplashScreen()
        ShadowLooper.idleMainLooper()
        assertFalse(splash.isShowing)
        assertNull(qmlApi.mSplashScreen)
    }

    @Test
    fun launchWhileRunningHandsTheIntentOnAndClosesTheEditor() {
        launchApp()
        val service = Robolectric.buildService(JInterprocessService::class.java).create().get()
        service.onBind(Intent())
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse("teamdrive://file/42")))
        service.onUnbind(Intent())

        assertTrue("openFileReference(teamdrive://file/42)" in NativeHost.calls)
        val close = shadowOf(app).nextStartedActivity
        assertEquals("com.alteria.secureoffice.SecureEditor", close.component!!.className)
        assertTrue(close.getBooleanExtra(JInterprocessService.PARAM_REQUEST_CLOSE, false))
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletAllowsAnyOrientation() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, launchApp().get().requestedOrientation)
        assertTrue(QmlApi.isTablet)
    }

    @Test
    fun insetsAreReportedToTheHost() {
        val qmlApi = launchApp().get()
        val density = qmlApi.resources.displayMetrics.density
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 48, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 96))
            .build()
        ViewCompat.dispatchApplyWindowInsets(qmlApi.window.decorView, insets)
        assertTrue("statusBarChanged(${(48 / density).toInt()})" in NativeHost.calls)
        assertTrue("navigationBarChanged(${(96 / density).toInt()})" in NativeHost.calls)
    }

    @Test
    fun debugLogsAreCopiedToTheExternalCache() {
        File(app.filesDir, "logs").mkdirs()
        File(app.filesDir, "logs/app.log").writeText("log line")
        File(app.filesDir, "logs/notes.txt").writeText("not a log")
        QmlApi.DEBUG_MODE = true
        try {
            launchApp()
        } finally {
            QmlApi.DEBUG_MODE = false
        }
        val exported = File(app.externalCacheDir, "logs")
        assertEquals("log line", File(exported, "app.log").readText())
        assertFalse(File(exported, "notes.txt").exists())
    }

    @Test
    fun pauseAndResumeTellTheHost() {
        val controller = launchApp()
        NativeHost.calls.clear()
        controller.pause()
        controller.resume()
        assertEquals(listOf("signalAppInBackground(true)", "signalAppInBackground(false)"),
            NativeHost.calls.filter { it.startsWith("signalAppInBackground") })
    }

    @Test
    fun sharedFilesAreUploaded() {
        launchApp()
        val one = File(app.filesDir, "one.txt").apply { writeText("1") }
        val two = File(app.filesDir, "two.txt").apply { writeText("2") }

        deliver(send(Uri.fromFile(one)))
        assertTrue("uploadFileVersion(${one.path})" in NativeHost.calls)

        deliver(send(Uri.fromFile(one), Uri.fromFile(two)))
        assertTrue("uploadFiles([${one.path}, ${two.path}])" in NativeHost.calls)

        // a content uri is copied into PendingUploads first
        deliver(send(FileProvider.getUriForFile(app, QmlApi.fileProviderAuthority, two)))
        val copy = File(pendingUploads(), "two.txt")
        assertEquals("2", copy.readText())
        assertTrue("uploadFileVersion(${copy.path})" in NativeHost.calls)
    }

    @Test
    fun sharedTextIsSavedAsUrlFile() {
        launchApp()
        deliver(shareText("Example"))
        val saved = File(pendingUploads(), "Url: Example.txt")
        assertEquals("https://example.com/page", saved.readText())
        assertTrue("uploadFileVersion(${saved.path})" in NativeHost.calls)

        // a subject that leaves PendingUploads is refused
        NativeHost.calls.clear()
        deliver(shareText("x/../../../outside"))
        assertFalse(File(app.dataDir, "outside.txt").exists())
        assertTrue(NativeHost.calls.any { it.startsWith("log(1,") && "Invalid file name" in it })
        assertFalse(NativeHost.calls.any { it.startsWith("upload") })
    }

    @Test
    fun intentWithoutFilesClearsTemporaryFolders() {
        launchApp()
        File(app.filesDir, "openFiles").mkdirs()
        File(app.filesDir, "openFiles/old.pdf").writeText("old")
        pendingUploads().mkdirs()
        File(pendingUploads(), "old.txt").writeText("old")
        deliver(Intent(Intent.ACTION_MAIN))
        assertEquals(0, File(app.filesDir, "openFiles").list()!!.size)
        assertEquals(0, pendingUploads().list()!!.size)
        assertFalse(NativeHost.calls.any { it.startsWith("upload") })
    }

    @Test
    fun screenshotsSettingIsKept() {
        val controller = launchApp()
        assertTrue(QmlApi.setAllowScreenshots(false))
        ShadowLooper.idleMainLooper()
        assertTrue(controller.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

        controller.destroy()
        resetApp()
        val restarted = launchApp().get()
        assertFalse(QmlApi.allowScreenshots)
        assertTrue(restarted.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

        QmlApi.setAllowScreenshots(true)
        ShadowLooper.idleMainLooper()
        assertTrue(restarted.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE == 0)
    }

    @Test
    fun activityResultReachesItsHandlerOnce() {
        val qmlApi = launchApp().get()
        val results = mutableListOf<Pair<Int, Intent?>>()
        val request = Intent(Intent.ACTION_GET_CONTENT)
        qmlApi.startIntent(7, request) { code, data -> results.add(code to data) }
        val data = Intent().setData(Uri.parse("file:///picked"))
        shadowOf(qmlApi).receiveResult(request, Activity.RESULT_OK, data)
        shadowOf(qmlApi).receiveResult(request, Activity.RESULT_OK, data)
        assertEquals(listOf(Activity.RESULT_OK to data), results)
    }

    @Test
    fun permissionResultRunsGrantedOrDeniedHandler() {
        val qmlApi = launchApp().get()
        val ran = mutableListOf<String>()
        val camera = arrayOf(Manifest.permission.CAMERA)
        qmlApi.runWithPermission(5, camera, { ran.add("granted") }, { ran.add("denied") })
        assertArrayEquals(camera, shadowOf(qmlApi).lastRequestedPermission.requestedPermissions)
        qmlApi.onRequestPermissionsResult(5, camera, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(qmlApi.hasPermission(camera))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        qmlApi.onRequestPermissionsResult(5, camera, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(qmlApi.hasPermission(camera))
        assertEquals(listOf("denied", "granted"), ran)
    }

    @Test
    fun deviceFactsForTheHost() {
        val qmlApi = launchApp().get()
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).absolutePath, QmlApi.documentsPath)
        assertEquals(app.cacheDir.absolutePath, QmlApi.cacheDirPath)
        assertEquals("com.teamdrive.client.provider", QmlApi.fileProviderAuthority)
        assertFalse(QmlApi.isTablet)
        assertTrue(QmlApi.isCellularDevice)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null)
        assertFalse(QmlApi.isCellularDevice)

        // external storage that is not emulated is an SD card
        ShadowEnvironment.setExternalStorageEmulated(app.getExternalFilesDir(null), true)
        assertFalse(QmlApi.hasSDCardPaths())
        ShadowEnvironment.setExternalStorageEmulated(app.getExternalFilesDir(null), false)
        assertArrayEquals(arrayOf(app.getExternalFilesDir(null)!!.path), QmlApi.getSDCardPaths())

        assertTrue("java.lang.IllegalStateException: broken" in QmlApi.getExceptionString(IllegalStateException("broken")))

        QmlApi.sendTouchEvent(10, 20)
        assertEquals(2, NativeHost.calls.count { "Touch event at (10,20)" in it })
        QmlApi.hide()
        assertTrue(shadowOf(qmlApi).isTaskMovedToBack)
    }
}
