package com.teamdrive.client

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.alteria.nativecomponents.JInterprocessService
import com.alteria.nativecomponents.JMediaPicker
import com.alteria.nativecomponents.QmlApi
import com.teamdrive.client.host.NativeHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaStore
import org.robolectric.util.ReflectionHelpers

@RunWith(AppRunner::class)
class ImportTest {
    private lateinit var qmlApi: QmlApi

    @Before
    fun setUp() {
        resetApp()
        qmlApi = launchApp().get()
        shadowOf(app).clearNextStartedActivities() // the notification permission request
        NativeHost.calls.clear()
    }

    private fun imports() = NativeHost.calls.filter { it.startsWith("importDone") }

    /** the started intent, answered as the picked app or the camera would. */
    private fun answer(code: Int, data: Intent?): Intent {
        val request = shadowOf(qmlApi).nextStartedActivityForResult.intent
        shadowOf(qmlApi).receiveResult(request, code, data)
        return request
    }

    private fun media(table: Uri, name: String, bucket: Int, taken: Long) =
        app.contentResolver.insert(table, ContentValues().apply {
            put("_display_name", name)
            put("bucket_id", bucket)
            put("bucket_display_name", "Album $bucket")
            put("datetaken", taken)
        })

    private fun names(cursor: android.database.Cursor) = generateSequence { if (cursor.moveToNext()) cursor.getString(cursor.getColumnIndex("_display_name")) else null }.toList()

    @Test
    fun albumsAndMediaInBucket() {
        TestMediaStore.install()
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "old.jpg", 1, 100)
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "new.jpg", 1, 300)
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "other.jpg", 2, 200)
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", 1, 200)

        assertEquals(4, JMediaPicker.getAlbums().count)
        assertEquals(listOf("new.jpg", "old.jpg"), names(JMediaPicker.getMediaInBucket(1, JMediaPicker.MediaType.PHOTO.value)!!))
        assertEquals(listOf("clip.mp4"), names(JMediaPicker.getMediaInBucket(1, JMediaPicker.MediaType.VIDEO.value)!!))
        assertEquals(listOf("new.jpg", "old.jpg", "clip.mp4"), names(JMediaPicker.getMediaInBucket(1, JMediaPicker.MediaType.ALL.value)!!))
        assertThrows(IllegalStateException::class.java) { JMediaPicker.getMediaInBucket(1, 0) }
    }

    @Test
    fun thumbnailsAreEncodedForTheHost() {
        assertThrows(NullPointerException::class.java) { JMediaPicker.getMediaThumbnail(1, JMediaPicker.MediaType.PHOTO.value, 64, 64) }
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888))
        val bytes = JMediaPicker.getMediaThumbnail(1, JMediaPicker.MediaType.VIDEO.value, 320, 240)
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(120 to 80, decoded.width to decoded.height)
    }

    @Test
    fun cameraAuthorization() {
        assertTrue(JMediaPicker.authorizationStatus(JMediaPicker.AuthorizationType.PhotoAlbum.value))
        assertFalse(JMediaPicker.authorizationStatus(JMediaPicker.AuthorizationType.Camera.value))
        assertFalse(JMediaPicker.authorizationStatus(5))

        val camera = arrayOf(Manifest.permission.CAMERA)
        JMediaPicker.requestAuthorization(7, JMediaPicker.AuthorizationType.Camera.value)
        qmlApi.onRequestPermissionsResult(0, camera, intArrayOf(-1))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        JMediaPicker.requestAuthorization(8, JMediaPicker.AuthorizationType.Camera.value)
        qmlApi.onRequestPermissionsResult(0, camera, intArrayOf(0))
        assertTrue(JMediaPicker.authorizationStatus(JMediaPicker.AuthorizationType.Camera.value))

        // before Android 13 the albums need the storage permission
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        assertFalse(JMediaPicker.authorizationStatus(JMediaPicker.AuthorizationType.PhotoAlbum.value))
        JMediaPicker.requestAuthorization(9, JMediaPicker.AuthorizationType.PhotoAlbum.value)
        qmlApi.onRequestPermissionsResult(0, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(0))
        assertEquals(listOf("emitDenied(7)", "emitAuthorized(8)", "emitAuthorized(9)"), NativeHost.calls.filter { it.startsWith("emit") })
    }

    @Test
    fun photoAndVideoCaptureResults() {
        val photo = File(app.getExternalFilesDir("Pictures"), "mediaPickerPhoto.jpg")
        JMediaPicker.takePhoto(1)
        val capture = answer(Activity.RESULT_OK, null)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals(FileProvider.getUriForFile(app, QmlApi.fileProviderAuthority, photo), output)

        photo.writeText("unused")
        JMediaPicker.takePhoto(2)
        answer(Activity.RESULT_CANCELED, null)
        assertFalse(photo.exists())

        JMediaPicker.recordVideo(3)
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, answer(Activity.RESULT_OK, null).action)
        JMediaPicker.recordVideo(4)
        answer(Activity.RESULT_FIRST_USER, null)

        val video = File(app.getExternalFilesDir("Movies"), "mediaPickerVideo.3gp")
        assertEquals(listOf("importDone(1, 0, ${photo.path})", "importDone(2, 1, )", "importDone(3, 0, ${video.path})", "importDone(4, 2, )"), imports())
    }

    @Test
    fun pickedFilesAreImported() {
        val one = File(app.filesDir, "one.txt").apply { writeText("1") }
        val two = File(app.filesDir, "two.txt").apply { writeText("2") }
        JMediaPicker.selectFromFileSystem(1)
        assertEquals(Intent.ACTION_GET_CONTENT, answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(one))).action)

        // a content uri is copied into PendingUploads first
        JMediaPicker.selectImage(2)
        answer(Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, QmlApi.fileProviderAuthority, two)))
        val copy = File(app.cacheDir, "PendingUploads/two.txt")
        assertEquals("2", copy.readText())

        JMediaPicker.selectImagesAndVideos(3)
        answer(Activity.RESULT_OK, null)
        JMediaPicker.selectFromFileSystem(4)
        answer(Activity.RESULT_CANCELED, Intent())
        JMediaPicker.selectImage(5)
        answer(Activity.RESULT_CANCELED, null)
        assertEquals(listOf("importDone(1, 0, ${one.path})", "importDone(2, 0, ${copy.path})", "importDone(3, 2, )", "importDone(4, 1, )", "importDone(5, 1, )"), imports())
    }

    @Test
    fun secureOfficeFileFromTemplate() {
        JMediaPicker.createSecureOfficeFile(9, "Letter.docx", "My letter.docx")
        val created = File(app.filesDir, "openFiles/SecureOffice/My letter.docx")
        assertEquals("blank letter template\n", created.readText())
        val editor = shadowOf(app).nextStartedActivity
        assertEquals("com.alteria.secureoffice.SecureEditor", editor.component!!.className)
        assertEquals(Uri.fromFile(created), editor.data)
        assertEquals(9L, editor.getLongExtra(JInterprocessService.PARAM_MEDIA_PICKER, 0))

        JMediaPicker.createSecureOfficeFile(9, "Missing.docx", "Other.docx")
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun editorMessagesImportOrUploadOnUnbind() {
        val service = Robolectric.buildService(JInterprocessService::class.java).create().get()
        val messenger = Messenger(service.onBind(Intent()))
        assertTrue(JInterprocessService.isSmartOfficeRunning())
        for ((path, picker) in listOf("/a.docx" to 5L, "/b.docx" to 0L, "/b.docx" to 0L, "/c.xlsx" to 0L))
            messenger.send(Message.obtain(null, JInterprocessService.UPLOAD_FILE_VERSION).apply {
                data = Bundle().apply {
                    putString(JInterprocessService.PARAM_PATH, path)
                    putLong(JInterprocessService.PARAM_MEDIA_PICKER, picker)
                }
            })
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("importDone(5, 0, /a.docx)"), imports())
        assertTrue(NativeHost.calls.none { it.startsWith("uploadFileVersion") })

        service.onUnbind(Intent())
        assertFalse(JInterprocessService.isSmartOfficeRunning())
        assertEquals(listOf("uploadFileVersion(/b.docx)", "uploadFileVersion(/c.xlsx)"), NativeHost.calls.filter { it.startsWith("uploadFileVersion") })
    }
}
