package com.teamdrive.client

import android.app.NotificationManager
import android.view.View
import android.webkit.WebView
import android.widget.DatePicker
import android.widget.LinearLayout
import androidx.core.app.NotificationCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.alteria.nativecomponents.JDatePicker
import com.alteria.nativecomponents.JKeyboardHelper
import com.alteria.nativecomponents.JNativeView
import com.alteria.nativecomponents.JNotifications
import com.alteria.nativecomponents.JWebView
import com.alteria.nativecomponents.QmlApi
import com.teamdrive.client.host.NativeHost
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AppRunner::class)
class ViewTest {
    private lateinit var qmlApi: QmlApi

    @Before
    fun setUp() {
        resetApp()
        qmlApi = launchApp().get()
        NativeHost.calls.clear()
    }

    private fun <T> viewOf(component: JNativeView): T =
        @Suppress("UNCHECKED_CAST") (JNativeView::class.java.getDeclaredField("mView").apply { isAccessible = true }.get(component) as T)

    private fun day(calendar: Calendar) = listOf(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

    @Test
    fun datePickerShowsAndReportsDays() {
        val datePicker = JDatePicker(11)
        // 2024-03-15 13:20 UTC, rounded down to its day
        datePicker.update(0, 1700000000, 1800000000, 1710508800 + 4800, 0)
        val picker = viewOf<DatePicker>(datePicker)
        assertEquals(day(Calendar.getInstance().apply { timeInMillis = 1710460800000 }), listOf(picker.year, picker.month, picker.dayOfMonth))
        assertEquals(listOf(1699920000000, 1799971200000), listOf(picker.minDate, picker.maxDate))
        assertTrue(NativeHost.calls.none { it.startsWith("dateSelected") })

        datePicker.resize(10, 20, 300, 200)
        val density = qmlApi.resources.displayMetrics.density
        val params = picker.layoutParams as LinearLayout.LayoutParams
        assertEquals(listOf(10, 20, 300, 200).map { (it * density).toInt() }, listOf(params.leftMargin, params.topMargin, params.width, params.height))
        assertTrue(picker.parent is LinearLayout)
        datePicker.setVisible(false)
        assertEquals(View.GONE, picker.visibility)
        datePicker.setVisible(true)
        assertEquals(View.VISIBLE, picker.visibility)

        picker.updateDate(2024, Calendar.MAY, 20)
        val selected = NativeHost.calls.single { it.startsWith("dateSelected") }
        val seconds = selected.removePrefix("dateSelected(").substringBefore(",").toLong()
        assertEquals(listOf(2024, Calendar.MAY, 20), day(Calendar.getInstance().apply { timeInMillis = seconds * 1000 }))
        assertTrue(selected.endsWith(", 11)"))
    }

    @Test
    fun webViewLoadsPagesAndReadsHiddenFields() {
        val browser = JWebView(21)
        browser.setContent("<p>ignored before the view exists</p>", "text/html")
        browser.setUrl("https://example.com/login")
        val webView = viewOf<WebView>(browser)
        assertEquals("https://example.com/login", shadowOf(webView).lastLoadedUrl)
        browser.showPlaceholder("Loading")
        assertTrue("<h3>Loading</h3>" in shadowOf(webView).lastLoadData.data)
        browser.showPlaceholder("<script>")
        assertTrue("<h3>No preview</h3>" in shadowOf(webView).lastLoadData.data)
        assertEquals(null, shadowOf(webView).lastLoadDataWithBaseURL)
        browser.setContent("<p>hi</p>", "text/html")
        assertEquals("<p>hi</p>", shadowOf(webView).lastLoadDataWithBaseURL.data)

        // a loaded page has its script hand the hidden fields to the interface
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://example.com/login")
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("javascript:"))
        val js = shadowOf(webView).getJavascriptInterface("AndroidInterface")
        js.javaClass.getMethod("getFields", String::class.java).apply { isAccessible = true }.invoke(js, "<token=abc123><user=bob>")
        assertEquals("abc123", browser.getElementValue("token"))
        assertEquals("bob", browser.getElementValue("user"))
        assertEquals("", browser.getElementValue("missing"))
        shadowOf(webView).webViewClient.onPageFinished(webView, "about:blank")
        assertEquals("", browser.getElementValue("token"))
        assertEquals(listOf("loadFinished(21, true)", "loadFinished(21, false)"), NativeHost.calls.filter { it.startsWith("loadFinished") })

        browser.clearCache()
        browser.destroy()
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xhdpi")
    fun keyboardInsetsAreReportedInDp() {
        JKeyboardHelper(31)
        val insets = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 600)).build()
        ViewCompat.dispatchApplyWindowInsets(qmlApi.window.decorView, insets)
        assertEquals(listOf("keyboardChanged(31, 0, 500, 400, 300)"), NativeHost.calls.filter { it.startsWith("keyboardChanged") })
    }

    @Test
    fun notificationsOpenTheApp() {
        JNotifications.sendNotification("Upload finished", "report.pdf", "1")
        JNotifications.sendNotification("Upload finished", "notes.txt", "2")
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("report.pdf", "notes.txt"), posted.map { it.extras.getString(NotificationCompat.EXTRA_TEXT) })
        assertEquals("Upload finished", posted[0].extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("qml_activities", posted[0].channelId)
        assertEquals(QmlApi::class.java.name, shadowOf(posted[0].contentIntent).savedIntent.component!!.className)
    }
}
