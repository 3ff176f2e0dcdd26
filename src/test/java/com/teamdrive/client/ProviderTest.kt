package com.teamdrive.client

import android.Manifest
import android.app.AuthenticationRequiredException
import android.content.ContentResolver
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import com.teamdrive.client.host.NativeHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystem

@RunWith(AppRunner::class)
class ProviderTest {
    private val authority = "com.teamdrive.client.documents"
    private val resolver get() = app.contentResolver
    private val spaces get() = File(app.filesDir, "spaces")
    private val never = 9007199254740991L

    /** access.conf as the app writes it after sign-in: space 1 writable, space 2 read-only. */
    private fun signIn(authenticated: Long = now() - 10, expiry: Long = never) {
        File(app.filesDir, ".teamdrive").mkdirs()
        File(app.filesDir, ".teamdrive/access.conf").writeText(
            """{"authenticated": $authenticated, "expiry": $expiry, "spaces": {"1": {"path": "$spaces/Work", "readonly": false}, "2": {"path": "$spaces/Shared", "readonly": true}}}""")
    }

    private fun now() = ShadowSystem.currentTimeMillis() / 1000

    @Before
    fun setUp() {
        resetApp()
        // the documents UI holds this permission
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_DOCUMENTS)
        File(spaces, "Work/dir").mkdirs()
        File(spaces, "Shared").mkdirs()
        File(spaces, "Work/report.pdf").writeText("pdf")
        File(spaces, "Work/photo.png").writeText("png")
        File(spaces, "Work/dir/nested.txt").writeText("nested")
        File(spaces, "Shared/readme.txt").writeText("readme")
        signIn()
    }

    private fun doc(id: String): Uri = DocumentsContract.buildDocumentUri(authority, id)

    private fun rows(uri: Uri): List<List<Any?>> = resolver.query(uri, null, null as Bundle?, null)!!.use { c ->
        generateSequence { if (c.moveToNext()) listOf(c.getString(0), c.getString(1), c.getString(3), c.getInt(4), c.getLong(5)) else null }.toList()
    }

    private fun changes() = NativeHost.calls.filter { it.startsWith("registerFileChange") }

    @Test
    fun rootListedWhileAccessInfoCanBeRead() {
        val roots = resolver.query(DocumentsContract.buildRootsUri(authority), null, null as Bundle?, null)!!
        assertTrue(roots.moveToFirst())
        assertEquals("root", roots.getString(roots.getColumnIndex(DocumentsContract.Root.COLUMN_ROOT_ID)))
        assertEquals("root:", roots.getString(roots.getColumnIndex(DocumentsContract.Root.COLUMN_DOCUMENT_ID)))
        assertTrue("setNativeFileProviderSharedFolder(${app.filesDir}/.teamdrive)" in NativeHost.calls)
        assertTrue(File(app.cacheDir, "LocalDocumentsProvider").isDirectory)

        File(app.filesDir, ".teamdrive/access.conf").delete()
        assertEquals(0, resolver.query(DocumentsContract.buildRootsUri(authority), null, null as Bundle?, null)!!.count)
    }

    @Test
    fun browseSpacesAndFiles() {
        val write = Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_RENAME or
            Document.FLAG_SUPPORTS_COPY or Document.FLAG_SUPPORTS_MOVE
        assertEquals(listOf(listOf("root:1:", "Work", Document.MIME_TYPE_DIR, Document.FLAG_DIR_SUPPORTS_CREATE),
            listOf("root:2:", "Shared", Document.MIME_TYPE_DIR, 0)),
            rows(DocumentsContract.buildChildDocumentsUri(authority, "root:")).map { it.take(4) })
        assertEquals(setOf(listOf("root:1:dir", "dir", Document.MIME_TYPE_DIR, Document.FLAG_DIR_SUPPORTS_CREATE),
            listOf("root:1:photo.png", "photo.png", "image/png", write or Document.FLAG_SUPPORTS_THUMBNAIL),
            listOf("root:1:report.pdf", "report.pdf", "application/pdf", write)),
            rows(DocumentsContract.buildChildDocumentsUri(authority, "root:1:")).map { it.take(4) }.toSet())
        assertEquals(listOf(listOf("root:2:readme.txt", "readme.txt", "text/plain", 0, 6L)), rows(DocumentsContract.buildChildDocumentsUri(authority, "root:2:")))
        assertEquals(listOf(listOf("root:1:dir/nested.txt", "nested.txt", "text/plain", write, 6L)), rows(doc("root:1:dir/nested.txt")))
        assertEquals("application/pdf", resolver.getType(doc("root:1:report.pdf")))
        val path = DocumentsContract.findDocumentPath(resolver, doc("root:1:dir/nested.txt"))!!
        assertEquals("root", path.rootId)
        assertEquals(listOf("root:", "root:1:", "root:1:dir", "root:1:dir/nested.txt"), path.path)

        // only the first two ':' of an id separate its parts
        File(spaces, "Work/dir/Minutes 10:30.txt").writeText("minutes")
        assertEquals(setOf(listOf("root:1:dir/nested.txt", "nested.txt", "text/plain", write, 6L),
            listOf("root:1:dir/Minutes 10:30.txt", "Minutes 10:30.txt", "text/plain", write, 7L)),
            rows(DocumentsContract.buildChildDocumentsUri(authority, "root:1:dir")).toSet())
        resolver.openInputStream(doc("root:1:dir/Minutes 10:30.txt"))!!.use { assertEquals("minutes", it.reader().readText()) }
    }

    @Test
    fun openForReadingAndWriting() {
        resolver.openInputStream(doc("root:1:report.pdf"))!!.use { assertEquals("pdf", it.reader().readText()) }
        ShadowLooper.idleMainLooper()
        assertEquals(0, File(app.cacheDir, "LocalDocumentsProvider").list()!!.size)

        for ((mode, text) in listOf("w" to "new text", "wt" to "v2", "rw" to "V")) {
            resolver.openOutputStream(doc("root:1:dir/nested.txt"), mode)!!.use { it.write(text.toByteArray()) }
            ShadowLooper.idleMainLooper()
            // "wt" leaves exactly the new bytes, "rw" edits in place
            assertEquals(if (mode == "rw") "V2" else text, File(spaces, "Work/dir/nested.txt").readText())
        }
        assertEquals(List(3) { "registerFileChange(1, /dir)" }, changes())

        val thumbnailOptions = Bundle().apply { putParcelable(ContentResolver.EXTRA_SIZE, Point(64, 64)) }
        resolver.openTypedAssetFileDescriptor(doc("root:1:photo.png"), "image/*", thumbnailOptions)!!.createInputStream().use {
            assertEquals("png", it.reader().readText())
        }
    }

    @Test
    fun createRenameCopyMoveAndDelete() {
        val folder = DocumentsContract.createDocument(resolver, doc("root:1:"), Document.MIME_TYPE_DIR, "Letters")!!
        assertTrue(File(spaces, "Work/Letters").isDirectory)
        val letter = DocumentsContract.createDocument(resolver, folder, "text/plain", "letter.txt")!!
        assertEquals(doc("root:1:Letters/letter.txt"), letter)
        assertFalse(File(spaces, "Work/Letters/letter.txt").exists())
        resolver.openOutputStream(letter)!!.use { it.write("hello".toByteArray()) }
        ShadowLooper.idleMainLooper()
        assertEquals("hello", File(spaces, "Work/Letters/letter.txt").readText())

        assertEquals(doc("root:1:photo (1).png"), DocumentsContract.renameDocument(resolver, doc("root:1:report.pdf"), "photo.png"))
        assertEquals(doc("root:1:readme.txt"), DocumentsContract.copyDocument(resolver, doc("root:2:readme.txt"), doc("root:1:")))
        assertEquals(doc("root:1:Letters/photo.png"), DocumentsContract.moveDocument(resolver, doc("root:1:photo.png"), doc("root:1:"), doc("root:1:Letters")))
        assertTrue(DocumentsContract.deleteDocument(resolver, doc("root:1:dir/nested.txt")))
        assertEquals(setOf("photo (1).png", "readme.txt", "Letters", "dir"), File(spaces, "Work").list()!!.toSet())
        assertEquals(setOf("letter.txt", "photo.png"), File(spaces, "Work/Letters").list()!!.toSet())
        assertEquals(listOf("/", "/Letters", "/", "/", "/Letters", "/", "/dir").map { "registerFileChange(1, $it)" }, changes())

        // a read-only space, or a path that leaves its space, is refused and left as it was
        NativeHost.calls.clear()
        val refused = listOf<() -> Any?>(
            { DocumentsContract.createDocument(resolver, doc("root:2:"), "text/plain", "new.txt") },
            { DocumentsContract.renameDocument(resolver, doc("root:2:readme.txt"), "other.txt") },
            { DocumentsContract.copyDocument(resolver, doc("root:1:readme.txt"), doc("root:2:")) },
            { DocumentsContract.moveDocument(resolver, doc("root:2:readme.txt"), doc("root:2:"), doc("root:1:")) },
            { DocumentsContract.deleteDocument(resolver, doc("root:2:readme.txt")) },
            { resolver.openOutputStream(doc("root:2:readme.txt")) },
            { DocumentsContract.deleteDocument(resolver, doc("root:1:../Shared/readme.txt")) },
            { DocumentsContract.renameDocument(resolver, doc("root:1:readme.txt"), "../Shared/readme.txt") },
            { DocumentsContract.createDocument(resolver, doc("root:1:"), Document.MIME_TYPE_DIR, "../Shared/new") })
        for (operation in refused) assertThrows(UnsupportedOperationException::class.java) { operation() }
        assertEquals(listOf("readme.txt"), File(spaces, "Shared").list()!!.toList())
        assertEquals(listOf<String>(), changes())
    }

    @Test
    fun signInExpiry() {
        val authRequested = File(app.filesDir, ".teamdrive/.authRequested")
        fun children() = rows(DocumentsContract.buildChildDocumentsUri(authority, "root:")).size
        assertEquals(2, children())
        signIn(expiry = now() + 30)
        assertEquals(2, children())
        signIn(authenticated = now() - 10, expiry = 0)
        assertEquals(2, children())
        assertFalse(authRequested.exists())

        // 0 means the sign-in lasts 60 seconds
        SystemClock.setCurrentTimeMillis(ShadowSystem.currentTimeMillis() + 60_000)
        assertThrows(AuthenticationRequiredException::class.java) { children() }
        assertTrue(authRequested.exists())
        authRequested.setLastModified(0)
        signIn(expiry = now() - 1)
        assertThrows(AuthenticationRequiredException::class.java) {
            DocumentsContract.deleteDocument(resolver, doc("root:1:report.pdf"))
        }
        assertTrue(authRequested.lastModified() > 0)
        assertTrue(File(spaces, "Work/report.pdf").exists())
        assertThrows(AuthenticationRequiredException::class.java) {
            resolver.openTypedAssetFileDescriptor(doc("root:1:photo.png"), "image/*", Bundle().apply { putParcelable(ContentResolver.EXTRA_SIZE, Point(64, 64)) })
        }
    }
}
