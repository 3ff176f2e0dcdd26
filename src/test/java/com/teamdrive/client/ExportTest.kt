package com.teamdrive.client

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.provider.MediaStore
import com.alteria.nativecomponents.JFileExporter
import com.alteria.nativecomponents.JFileWatcher
import com.alteria.nativecomponents.QmlApi
import com.teamdrive.client.host.NativeHost
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(AppRunner::class)
class ExportTest {
    private lateinit var controller: ActivityController<QmlApi>

    @Before
    fun setUp() {
        resetApp()
        controller = launchApp()
        NativeHost.calls.clear()
    }

    private fun file(name: String, text: String) = File(app.filesDir, name).apply { writeText(text) }

    private fun read(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }

    /** the intent inside the chooser that the app started last. */
    private fun chosen(): Intent = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(condition())
    }

    @Test
    fun exportTargetsFollowTheFileType() {
        // email 1, external app 4, share 16; photo storage 8 for images; SmartOffice 32 where the host can open it
        assertEquals(1 or 4 or 16 or 32, JFileExporter.getSupportedExportTargets("/files/report.pdf"))
        assertEquals(1 or 4 or 16 or 8, JFileExporter.getSupportedExportTargets("/files/photo.png"))
        assertEquals(1 or 4 or 16, JFileExporter.getSupportedExportTargets("/files/data.bin"))
    }

    @Test
    fun openInApplicationHandsOutAPublicCopy() {
        JFileExporter.openInApplication(file("report.pdf", "pdf bytes").path)
        val copy = File(app.externalCacheDir, "report.pdf")
        assertEquals(Uri.fromFile(copy), shadowOf(app).nextStartedService.data)
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertEquals("content", view.data!!.scheme)
        assertEquals("pdf bytes", read(view.data!!))
        val grants = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        assertEquals(grants, view.flags and grants)

        QmlApi.useDeprecatedFileUri = true
        JFileExporter.openInApplication(file("report.pdf", "pdf bytes").path)
        assertEquals(Uri.fromFile(copy), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun watcherUploadsAChangedCopyOnce() {
        JFileExporter.openInApplication(file("notes.txt", "v1").path)
        Robolectric.buildService(JFileWatcher::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        controller.pause().resume()
        assertTrue(NativeHost.calls.none { it.startsWith("uploadFileVersion") })

        // the editor saves: it writes a new file and moves it over the copy
        JFileExporter.openInApplication(file("notes.txt", "v1").path)
        Robolectric.buildService(JFileWatcher::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val saved = File(app.externalCacheDir, "notes.tmp").apply { writeText("v2") }
        Files.move(saved.toPath(), File(app.externalCacheDir, "notes.txt").toPath(), StandardCopyOption.REPLACE_EXISTING)
        val internal = File(app.filesDir, "openFiles/notes.txt")
        waitFor { internal.exists() && internal.readText() == "v2" }
        // another file opened meanwhile has the change uploaded and keeps the service running
        while (shadowOf(app).nextStoppedService != null) {} // stopped on each resume so far
        JFileExporter.openInApplication(file("other.txt", "x").path)
        Robolectric.buildService(JFileWatcher::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertEquals(null, shadowOf(app).nextStoppedService)
        controller.pause().resume()
        controller.pause().resume()
        assertEquals(listOf("uploadFileVersion(${internal.path})"), NativeHost.calls.filter { it.startsWith("uploadFileVersion") })
    }

    @Test
    fun attachAndShareFiles() {
        val png = file("a.png", "png").path
        val jpg = file("b.jpg", "jpg").path
        val pdf = file("c.pdf", "pdf").path

        JFileExporter.attachToEmail(arrayOf(png, pdf))
        val mail = chosen()
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.action)
        assertEquals(listOf("png", "pdf"), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.map { read(it) })

        JFileExporter.shareFiles(arrayOf(pdf))
        val one = chosen()
        assertEquals(Intent.ACTION_SEND, one.action)
        assertEquals("application/pdf", one.type)
        assertEquals("pdf", read(one.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!))

        JFileExporter.shareFiles(arrayOf(png, jpg))
        val images = chosen()
        assertEquals(Intent.ACTION_SEND_MULTIPLE, images.action)
        assertEquals("image/*", images.type)
        assertEquals(2, images.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)
        JFileExporter.shareFiles(arrayOf(png, pdf))
        assertEquals("*/*", chosen().type)
        JFileExporter.shareFiles(arrayOf(png, file("d.png", "png").path))
        assertEquals("image/png", chosen().type)
        shadowOf(app).clearNextStartedActivities()
        JFileExporter.shareFiles(arrayOf())
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun shareUrlPutsItOnTheClipboard() {
        JFileExporter.shareUrl("https://example.com/share/1", "Link")
        val clip = (app.getSystemService(ClipboardManager::class.java) as ClipboardManager).primaryClip!!
        assertEquals("Link", clip.description.label)
        assertEquals("https://example.com/share/1", clip.getItemAt(0).text)
    }

    @Test
    fun photosAreSavedToMediaStore() {
        TestMediaStore.install()
        val descriptors = File("/proc/self/fd").list()!!.size
        JFileExporter.saveToPhotoStorageLocation(arrayOf(file("a.png", "png").path, file("b.jpg", "jpg").path))
        assertTrue(File("/proc/self/fd").list()!!.size <= descriptors) // every stream is closed
        val rows = app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, "_id")!!
        val saved = mutableListOf<String>()
        while (rows.moveToNext()) {
            val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(rows.getString(rows.getColumnIndex("_id"))).build()
            saved.add(rows.getString(rows.getColumnIndex("_display_name")) + " " + rows.getString(rows.getColumnIndex("mime_type")) + " " + TestMediaStore.file(uri).readText())
        }
        assertEquals(listOf("a.png image/png png", "b.jpg image/jpeg jpg"), saved)
    }

    @Test
    fun openInSmartOfficeStartsTheEditorOnACopy() {
        JFileExporter.setSecureOfficeStrings(Bundle().apply { putString("SAVE", "Speichern") })
        JFileExporter.openInSmartOffice(file("letter.docx", "docx").path)
        val copy = File(app.filesDir, "openFiles/SecureOffice/letter.docx")
        assertEquals("docx", copy.readText())
        val editor = shadowOf(app).nextStartedActivity
        assertEquals(JFileExporter.SMARTOFFICE_CLASS, editor.component!!.className)
        assertEquals(Uri.fromFile(copy), editor.data)
        assertEquals("Speichern", editor.getStringExtra("SAVE"))
        assertTrue(editor.getBooleanExtra("allow_screenshots", false))
        assertEquals(1, editor.getIntExtra("START_PAGE", 0))
        assertEquals(false, editor.getBooleanExtra("IS_TEMPLATE", true))
    }

    /** the print spooler: keeps each job it is given. */
    @Implements(PrintManager::class)
    class PrintSpooler {
        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
            jobs.add(name to adapter)
            return null
        }

        companion object {
            val jobs = mutableListOf<Pair<String, PrintDocumentAdapter>>()
        }
    }

    /** what the spooler gets when it has the job's adapter write the document. */
    private fun printed(adapter: PrintDocumentAdapter): String {
        val out = File.createTempFile("print", ".pdf")
        val fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_WRITE_ONLY)
        adapter.onWrite(arrayOf(PageRange.ALL_PAGES), fd, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {})
        return out.readText()
    }

    @Test
    @Config(shadows = [PrintSpooler::class])
    fun printingSendsEachDocumentToTheSpooler() {
        PrintSpooler.jobs.clear()
        assertTrue(JFileExporter.canPrintData())
        JFileExporter.sendToPrinter("%PDF-data".toByteArray(), "data.pdf")
        JFileExporter.sendToPrinter(arrayOf(file("one.pdf", "%PDF-1").path, file("two.pdf", "%PDF-2").path))
        assertEquals(listOf("data.pdf", "one.pdf", "two.pdf"), PrintSpooler.jobs.map { it.first })
        assertArrayEquals(arrayOf("%PDF-data", "%PDF-1", "%PDF-2"), PrintSpooler.jobs.map { printed(it.second) }.toTypedArray())
    }
}
