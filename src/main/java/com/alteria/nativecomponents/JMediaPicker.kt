/*
 * Bridges native code to Android media access: it checks and requests camera or storage
 * permission, queries MediaStore for albums, bucket contents and thumbnails, and launches capture,
 * file-picker and photo-picker activities. The cursor and thumbnail methods return their results
 * directly. The permission and import methods are asynchronous and report back by calling the
 * external emitAuthorized, emitDenied and importDone functions with the caller's cObjectPointer.
 * Each import path first converts the activity's result code into this object's RESULT_* codes and
 * then calls importDone. All system access goes through the shared QmlApi.instance, so that
 * instance must exist before any method here runs.
 */
package com.alteria.nativecomponents

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.database.MergeCursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import com.alteria.nativecomponents.JFileExporter.copyFileStream
import com.alteria.nativecomponents.JFileExporter.prepareSmartOfficeTempFolder
import com.alteria.nativecomponents.JFileExporter.translatedSecureOfficeStrings
import com.alteria.nativecomponents.QmlApi.Companion.allowScreenshots
import com.alteria.nativecomponents.QmlApi.Companion.apiLevel
import com.alteria.nativecomponents.QmlApi.Companion.ld
import java.io.File

object JMediaPicker {

    /**
     * The numeric values are what callers pass as the type argument of authorizationStatus and
     * requestAuthorization.
     */
    enum class AuthorizationType(val value: Int) {
        PhotoAlbum(0),
        Camera(1)
    }

    /**
     * The values are bit flags: ALL is 1 + 2 = 3, so getMediaInBucket with type 3 queries both
     * images and videos.
     */
    enum class MediaType(val value: Int) {
        PHOTO(1),
        VIDEO(2),
        ALL(PHOTO.value + VIDEO.value)
    }

    /**
     * These codes go to importDone and differ from the Activity codes. For example,
     * Activity.RESULT_OK (-1) is reported as RESULT_OK (0), and Activity.RESULT_CANCELED (0) is
     * reported as RESULT_CANCELED (1).
     */
    const val RESULT_OK = 0
    private const val RESULT_CANCELED = 1
    private const val RESULT_ERROR = 2

    /**
     * Request codes handed to QmlApi.instance.startIntent along with each launched intent.
     */
    private const val INTENT_TAKE_PICTURE = 0
    private const val INTENT_RECORD_VIDEO = 1
    private const val INTENT_IMPORT_FILE = 2

    private const val INTENT_IMPORT_MEDIA = 2


    /**
     * Returns one row per image followed by one row per video, each with its bucket id and name,
     * so a bucket repeats once for every item in it and the caller must group rows into albums.
     * The Images column constants are also used for the Video table. The caller owns the returned
     * cursor and must close it.
     */
    fun getAlbums(): Cursor {
        ld("getAlbums")
        val resolver = QmlApi.instance.contentResolver
        // select the specific columns we need
        val projection = arrayOf(
            MediaStore.Images.Media.BUCKET_ID, // ID of the bucket/album
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, // name of the bucket/album
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.MIME_TYPE,
        )

        val photoCursor = resolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null
        )

        val videoCursor = resolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null
        )

        return MergeCursor(arrayOf(photoCursor, videoCursor))
    }

    /**
     * Logs a header of column names and then every remaining row, joining values with ", ";
     * substring(2) drops the leading separator. It leaves the cursor positioned after its last
     * row.
     */
    private fun printCursor(c: Cursor) {
        val columnNames = c.columnNames
        var str = ""
        for (i in columnNames.indices) {
            str += ", " + columnNames[i]
        }
        ld(str.substring(2))
        while (c.moveToNext()) {
            str = ""
            for (i in 0 until c.columnCount) {
                str += ", " + c.getString(i)
            }
            ld(str.substring(2))
        }
    }

    /**
     * Returns false for an unknown type. For the photo album on Android 13 and later, an empty
     * permission array is passed to hasPermission.
     */
    fun authorizationStatus(type: Int): Boolean {
        val permissions = if (type == AuthorizationType.PhotoAlbum.value) {
            if (apiLevel < Build.VERSION_CODES.TIRAMISU) {
                // storage permission is only needed before Android 13
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            } else {
                // no permissions are required on Android 13 onwards
                arrayOf<String>()
            }
        } else if (type == AuthorizationType.Camera.value) {
            arrayOf(Manifest.permission.CAMERA)
        } else {
            return false
        }

        return QmlApi.instance.hasPermission(permissions)
    }

    /**
     * Asks for the permission asynchronously and answers through emitAuthorized or emitDenied. For
     * the photo album on Android 13 and later, or for any unknown type, neither callback is
     * called.
     */
    fun requestAuthorization(cObjectPointer: Long, type: Int) {
        // storage permission is only needed before Android 13
        if (type == AuthorizationType.Camera.value || (type == AuthorizationType.PhotoAlbum.value && apiLevel < Build.VERSION_CODES.TIRAMISU)) {
            QmlApi.instance.runWithPermission(
                QmlApi.PERMISSIONS_REQUEST_MEDIA_PICKER,
                arrayOf(if (type == AuthorizationType.Camera.value) Manifest.permission.CAMERA else Manifest.permission.READ_EXTERNAL_STORAGE),
                { emitAuthorized(cObjectPointer) },
                { emitDenied(cObjectPointer) },
            )
        } else {
            // no other authorization types require manually asking for permissions at runtime
        }
    }

    /**
     * The type is masked with the MediaType bits: 1 queries images, 2 queries videos, and 3
     * queries both. Each query filters on the given bucket id.
     */
    fun getMediaInBucket(bucketId: Int, type: Int): Cursor? {
        val context = QmlApi.instance
        val contentResolver = context.contentResolver

        // select the specific columns we need
        val projection = arrayOf(
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.MIME_TYPE,
        )

        val photoCursor = if ((type and MediaType.PHOTO.value).toBoolean()) {
            contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                "bucket_id=?",
                arrayOf("$bucketId"),
                "datetaken DESC",
            )
        } else {
            null
        }

        val videoCursor = if ((type and MediaType.VIDEO.value).toBoolean()) {
            contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                "bucket_id=?",
                arrayOf("$bucketId"),
                "datetaken DESC",
            )
        } else {
            null
        }

        // Each cursor is sorted newest first by date taken, but the merged cursor lists all images
        // before all videos, so the order is not sorted across both. The method throws when no
        // cursor was obtained, for example when type has neither bit set.
        return if (photoCursor != null && videoCursor == null) {
            photoCursor
        } else if (photoCursor == null && videoCursor != null) {
            videoCursor
        } else if (photoCursor != null && videoCursor != null) {
            MergeCursor(arrayOf(photoCursor, videoCursor))
        } else {
            throw IllegalStateException("unable to get cursor")
        }
    }

    /**
     * Chooses a thumbnail kind from the requested area and returns the bitmap's bytes through
     * JThumbnails.getBytes. Any type other than VIDEO is looked up as an image id.
     */
    fun getMediaThumbnail(media_id: Long, type: Int, requested_width: Int, requested_height: Int): ByteArray {
        val context = QmlApi.instance
        val contentResolver = context.contentResolver

        val options: BitmapFactory.Options?
        val kind: Int

        // larger than a 96x96 micro thumbnail
        if (requested_width * requested_height > 9216) {
            kind = MediaStore.Images.Thumbnails.MINI_KIND
            options = BitmapFactory.Options()
            options.outWidth = requested_width
            options.outHeight = requested_height
        } else {
            kind = MediaStore.Images.Thumbnails.MICRO_KIND
            options = null
        }

        val thumbnail = if (type == MediaType.VIDEO.value) {
            MediaStore.Video.Thumbnails.getThumbnail(
                contentResolver,
                media_id,
                kind,
                options
            )
        } else {
            MediaStore.Images.Thumbnails.getThumbnail(
                contentResolver,
                media_id,
                kind,
                options
            )
        }

        // Throws instead of returning empty bytes when the provider yields no thumbnail.
        if (thumbnail != null) {
            return JThumbnails.getBytes(thumbnail)
        } else {
            throw NullPointerException("Unable to get thumbnail")
        }
    }

    /**
     * Has the camera app write into a fixed file in the app's external pictures folder, so each
     * call reuses the same path and overwrites the previous photo.
     */
    fun takePhoto(cObjectPointer: Long) {
        ld("takePhoto")
        val dir = QmlApi.instance.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val file = File("${dir?.absolutePath}/mediaPickerPhoto.jpg")

        // The file is exposed through the app's FileProvider authority so the camera app can write
        // to it through a content URI.
        val trackingIntent =
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(
                        QmlApi.instance.applicationContext,
                        QmlApi.fileProviderAuthority,
                        file
                    )
                )
            }

        // On success the file path is reported. On cancel or error, native code is notified first
        // and then the partial file is deleted.
        QmlApi.instance.startIntent(INTENT_TAKE_PICTURE, trackingIntent) { result, _ ->
            ld("onIntentFinished")
            when (result) {
                Activity.RESULT_OK -> {
                    importDone(cObjectPointer, RESULT_OK, file.absolutePath)
                }

                Activity.RESULT_CANCELED -> {
                    importDone(cObjectPointer, RESULT_CANCELED, "")
                    file.delete()
                }

                else -> {
                    ld("take-photo intent returned non-ok code (%d)!", result)
                    importDone(cObjectPointer, RESULT_ERROR, "")
                    file.delete()
                }
            }
        }
    }

    /**
     * Follows the same flow as takePhoto, but for video capture into a fixed .3gp file in the
     * external movies folder.
     */
    fun recordVideo(cObjectPointer: Long) {
        ld("recordVideo")
        val dir = QmlApi.instance.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        val file = File("${dir?.absolutePath}/mediaPickerVideo.3gp")

        val trackingIntent =
            Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
                putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(
                        QmlApi.instance.applicationContext,
                        QmlApi.fileProviderAuthority,
                        file
                    )
                )
            }

        QmlApi.instance.startIntent(INTENT_RECORD_VIDEO, trackingIntent) { result, _ ->
            ld("onIntentFinished")
            when (result) {
                Activity.RESULT_OK -> {
                    importDone(cObjectPointer, RESULT_OK, file.absolutePath)
                }

                Activity.RESULT_CANCELED -> {
                    importDone(cObjectPointer, RESULT_CANCELED, "")
                    file.delete()
                }

                else -> {
                    ld("record-video intent returned non-ok code (%d)!", result)
                    importDone(cObjectPointer, RESULT_ERROR, "")
                    file.delete()
                }
            }
        }
    }

    /**
     * Copies an asset template into the SmartOffice temp folder under fileName and opens it in the
     * editor activity. If the copy fails, the error is only printed and no result is sent to
     * native code.
     */
    fun createSecureOfficeFile(cObjectPointer: Long, templateName: String, fileName: String) {
        ld("createSecureOfficeFile(%s)", templateName, fileName)

        val filePath = try {
            val output = File(prepareSmartOfficeTempFolder(), fileName)
            val input = QmlApi.instance.assets.open(templateName)
            copyFileStream(input, output)
            output.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        val file = File(filePath)
        val fileUri = Uri.fromFile(file)

        // The translated strings are copied in first, so the keys set afterwards override any
        // entries with the same names. The cObjectPointer is passed to the editor under the key
        // media_picker.
        val bundle = Bundle()
        bundle.putAll(translatedSecureOfficeStrings ?: Bundle())
        bundle.putBoolean("allow_screenshots", allowScreenshots)
        bundle.putLong("media_picker", cObjectPointer)
        bundle.putInt("START_PAGE", 1)
        bundle.putBoolean("IS_TEMPLATE", false)

        ld("Launching smartoffice")
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = fileUri
        // Targets an explicit component by class name, resolved within the package of
        // QmlApi.instance.
        intent.setClassName(QmlApi.instance, "com.alteria.secureoffice.SecureEditor")
        intent.putExtras(bundle)
        QmlApi.instance.startActivity(intent)
    }

    /**
     * Builds the result callback shared by the three selection methods. importDone is called once
     * per selected URI, so selecting three items yields three RESULT_OK calls.
     */
    fun getImportIntentHandler(cObjectPointer: Long): (Int, Intent?) -> Unit {
        return OnIntentFinished@{ result, trackingIntent ->
            ld("onIntentFinished")
            // A missing result intent counts as a cancel only when the result code says so;
            // otherwise it is reported as an error.
            if (trackingIntent == null) {
                ld("result is null")
                importDone(cObjectPointer, if (result == Activity.RESULT_CANCELED) RESULT_CANCELED else RESULT_ERROR, "")
            } else when (result) {
                Activity.RESULT_OK -> {
                    val uris = QmlApi.instance.getFileUrisFromIntent(trackingIntent)
                    if (uris.isEmpty()) {
                        importDone(cObjectPointer, RESULT_ERROR, "")
                    } else {
                        // Shows the preparing toast at most once per result, however many URIs
                        // need copying.
                        var toastShown = false
                        for (uri in uris) {
                            val uriWrapper = UriWrapper(QmlApi.instance, uri)
                            var file = uriWrapper.getFilePath()
                            // A URI without a direct file path is copied into PendingUploads under
                            // the cache directory, and the copy's path is reported instead.
                            if (file == null) {
                                if (!toastShown) {
                                    QmlApi.instance.runOnUiThread {
                                        Toast
                                            .makeText(
                                                QmlApi.instance,
                                                QmlApi.Translated.PREPARING_UPLOAD,
                                                Toast.LENGTH_SHORT
                                            )
                                            .show()
                                    }
                                    toastShown = true
                                }
                                ld("Writing uri %s to file", uriWrapper.uri())
                                try {
                                    val pendingUploads = File(QmlApi.cacheDirPath, "PendingUploads")
                                    file = uriWrapper.writeStreamToFolder(pendingUploads)
                                    ld("Saved uri to file %s", file)
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                    importDone(cObjectPointer, RESULT_ERROR, "")
                                    return@OnIntentFinished
                                }
                            }
                            ld("Import finished for file %s", file)
                            importDone(cObjectPointer, RESULT_OK, file)
                        }
                    }
                }

                Activity.RESULT_CANCELED -> {
                    importDone(cObjectPointer, RESULT_CANCELED, "")
                }

                else -> {
                    ld("get-content intent returned non-ok code (%d)!", result)
                    importDone(cObjectPointer, RESULT_ERROR, "")
                }
            }
        }
    }

    /**
     * Lets the user pick any openable document of any MIME type through the system chooser.
     */
    fun selectFromFileSystem(cObjectPointer: Long) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        QmlApi.instance.startIntent(INTENT_IMPORT_FILE, intent, getImportIntentHandler(cObjectPointer))
    }

    /**
     * Uses the AndroidX picker contract only to build the intent. The result still goes to
     * getImportIntentHandler, which may receive several URIs.
     */
    fun selectImagesAndVideos(cObjectPointer: Long) {
        val contract = ActivityResultContracts.PickMultipleVisualMedia()

        val intent = contract.createIntent(
            QmlApi.instance,
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo),
        )

        QmlApi.instance.startIntent(INTENT_IMPORT_MEDIA, intent, getImportIntentHandler(cObjectPointer))
    }

    /**
     * Single-image variant, so the handler reports at most one file.
     */
    fun selectImage(cObjectPointer: Long) {
        val contract = ActivityResultContracts.PickVisualMedia()

        val intent = contract.createIntent(
            QmlApi.instance,
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
        )

        QmlApi.instance.startIntent(INTENT_IMPORT_MEDIA, intent, getImportIntentHandler(cObjectPointer))
    }


    /**
     * Implemented in native code; the pointer identifies the native object waiting for the result.
     */
    external fun importDone(cObjectPointer: Long, returnCode: Int, filePath: String)

    private external fun emitAuthorized(cObjectPointer: Long)

    private external fun emitDenied(cObjectPointer: Long)
}
