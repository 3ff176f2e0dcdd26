/*
 * Hands local files to other apps and system services. getSupportedExportTargets first builds a
 * bitmask of the targets a file supports, and the caller then uses one entry point per target.
 * Viewing, sharing, the office editor and the gallery each copy the source first, into the
 * external cache, a cleared internal subfolder or a new MediaStore row, and then pass on a Uri or
 * stream to that copy. Printing sends an in-memory PDF through ByteArrayDocumentAdapter. The only
 * mutable state is translatedSecureOfficeStrings, which setSecureOfficeStrings fills for later
 * openInSmartOffice launches.
 */
package com.alteria.nativecomponents

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.StrictMode
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import org.apache.commons.io.IOUtils

/**
 * Keeps no Context of its own: each system service, directory, resolver and activity launch goes
 * through QmlApi.instance.
 */
@SuppressLint("StaticFieldLeak")
object JFileExporter {

    // Export target bit flags
    private const val EXPORT_NOTARGET = 0
    /**
     * Each target is a distinct bit so getSupportedExportTargets can OR them. Email, external app
     * and share always give 1 + 4 + 16 = 21, and an image file adds 8 for 29.
     */
    private const val EXPORT_EMAIL = 1
    private const val EXPORT_PRINTER = 1 shl 1
    private const val EXPORT_EXTERNAL_APP = 1 shl 2
    private const val EXPORT_PHOTO_STORAGE = 1 shl 3
    private const val EXPORT_SHARE = 1 shl 4
    private const val EXPORT_SMARTOFFICE = 1 shl 5
    private const val EXPORT_TO_LOCATION = 1 shl 6

    /**
     * Implemented natively; callers here treat a null result as an unknown type.
     */
    external fun getMimeType(filePath: String): String?

    private fun getFileExtension(path: String): String {
        val index = path.lastIndexOf(".")
        return if (index == -1) "" else path.substring(index + 1)
    }

    external fun canOpenInSmartOffice(path: String): Boolean

    fun getSupportedExportTargets(filePath: String): Int {
        val mimetype = getMimeType(filePath)
        var mask = 0
        for (t in arrayOf(EXPORT_EMAIL, EXPORT_EXTERNAL_APP, EXPORT_SHARE)) {
            mask = mask or t
        }
        // A null MIME type leaves the photo bit unset, so a file of unknown type is not offered a
        // gallery target.
        if (mimetype != null) {
            if (mimetype.startsWith("image/")) {
                mask = mask or EXPORT_PHOTO_STORAGE
            }
        }
        // Example: a non-image file that the native check accepts yields 21 | 32 = 53.
        if (canOpenInSmartOffice(filePath)) {
            mask = mask or EXPORT_SMARTOFFICE
        }
        return mask
    }

    fun openInApplication(filePath: String) {
        QmlApi.ld("openInApplication(%s)", filePath)
        val mimetype = getMimeType(filePath)
        QmlApi.ld("mimetype: %s, uri: %s", mimetype ?: "unknown mimetype", filePath)
        // Must run before saveToPublicStorage, which writes its copy into this same external cache
        // folder.
        QmlApi.instance.clearFolderContents(QmlApi.instance.externalCacheDir)
        val uri = saveToPublicStorage(filePath)
        if (uri != null) {
            QmlApi.ld(
                "Public file: mimetype: %s, path: %s",
                mimetype ?: "unknown mimetype",
                uri.path ?: "unknown path"
            )
            // Watches the cache copy by its file path, the same location saveToPublicStorage wrote
            // to, rather than the Uri given to the viewer, which may be a content Uri.
            val watchUri = Uri.fromFile(File(QmlApi.instance.externalCacheDir, File(filePath).name))
            JFileWatcher.beginWatching(watchUri)

            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, mimetype)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Together with the write grant, this lets the receiving app read the copy through the
            // Uri and write back to it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            try {
                QmlApi.instance.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                QmlApi.instance.startActivity(Intent.createChooser(intent, null))
            }
        } else {
            Log.e("JFileExporter", "unable to copy file to public directory")
        }
    }

    /**
     * Feeds an already rendered PDF byte array to the print framework. The page count is reported
     * as unknown, and onWrite writes the whole array whatever page ranges are requested, then
     * reports ALL_PAGES.
     */
    class ByteArrayDocumentAdapter(private val pdfData: ByteArray, private val documentName: String) : PrintDocumentAdapter() {
        override fun onLayout(oldAttributes: PrintAttributes, newAttributes: PrintAttributes, cancellationSignal: CancellationSignal, layoutResultCallback: LayoutResultCallback, bundle: Bundle) {
            if (cancellationSignal.isCanceled)
                layoutResultCallback.onLayoutCancelled()
            else {
                val documentInfo = PrintDocumentInfo.Builder(documentName).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build()
                // The second argument reports the layout as changed only when the new attributes
                // differ from the old ones.
                layoutResultCallback.onLayoutFinished(documentInfo, newAttributes != oldAttributes)
            }
        }

        override fun onWrite(pageRanges: Array<PageRange>, parcelFileDescriptor: ParcelFileDescriptor, cancellationSignal: CancellationSignal, writeResultCallback: PrintDocumentAdapter.WriteResultCallback) {
            var os: FileOutputStream? = null
            try {
                os = FileOutputStream(parcelFileDescriptor.fileDescriptor)
                os.write(pdfData)
                // Cancellation is checked only after the full write, so a cancelled job has
                // already had every byte written to the descriptor.
                if (cancellationSignal.isCanceled)
                    writeResultCallback.onWriteCancelled()
                else
                    writeResultCallback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            } catch (ex: Exception) {
                writeResultCallback.onWriteFailed(ex.message)
            } finally {
                // Closing happens on every path, and a close failure is swallowed so the callback
                // already sent stays the only result.
                try {
                    os?.close()
                } catch (_: IOException) {
                }
            }
        }

    }

    fun sendToPrinter(filePaths: Array<String>) {
        QmlApi.ld("sendToPrinter(...)")

        // Reads each file fully into memory and starts a separate print job per file, named after
        // the file.
        for (file in filePaths) {
            sendToPrinter(File(file).readBytes(), File(file).name)
        }
    }

    fun attachToEmail(filePaths: Array<out String>) {
        QmlApi.ld("attachToEmail(...)")
        var intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        intent.type = "plain/text"
        val uris = ArrayList<Uri>()
        for (filePath in filePaths) {
            // Uses the original paths with no cache copy, so each file must lie under a folder the
            // provider authority serves, or getUriForFile throws IllegalArgumentException.
            val uri = FileProvider.getUriForFile(QmlApi.instance.applicationContext, QmlApi.fileProviderAuthority, File(filePath))
            uris.add(uri)
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        QmlApi.instance.startActivityForResult(Intent.createChooser(intent, "Email:"), -1)
    }

    private fun combineMimeTypes(mimeTypes: ArrayList<String>): String {
        if (mimeTypes.size == 0) return "*/*"
        var topLevelType: String? = null
        var subType: String? = null
        for (i in 0 until mimeTypes.size) {
            val sub = mimeTypes[i].split("/".toRegex()).dropLastWhile(String::isEmpty).toTypedArray()
            if (topLevelType == null) {
                topLevelType = sub[0]
            }
            if (subType == null) {
                subType = sub[1]
            }
            if (!topLevelType.equals(sub[0])) {
                return "*/*"
            }
            if (!subType.equals(sub[1])) {
                subType = "*"
            }
        }
        return topLevelType + "/" + subType
    }

    fun shareFiles(filePaths: Array<out String>) {
        QmlApi.ld("shareFiles()")
        val type = if (filePaths.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND
        val shareIntent = Intent(type)
        // Clears the cache before the copies below are written into it.
        QmlApi.instance.clearFolderContents(QmlApi.instance.externalCacheDir)
        val mimetypes = ArrayList<String>()
        val uris = ArrayList<Uri>()
        for (filePath in filePaths) {
            val uri = saveToPublicStorage(filePath)
            val mimetype = getMimeType(filePath)
            // Failed copies are skipped, so uris may be shorter than filePaths; the stream extra
            // below follows uris.size.
            if (uri != null) uris.add(uri)
            if (mimetype != null) mimetypes.add(mimetype)
        }
        // If every copy failed, no chooser is opened.
        if (uris.isEmpty()) return

        // Only files with a known MIME type contribute to the combined type.
        shareIntent.type = combineMimeTypes(mimetypes)
        if (uris.size > 1) shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        else shareIntent.putExtra(Intent.EXTRA_STREAM, uris[0])
        QmlApi.instance.startActivity(Intent.createChooser(shareIntent, null))
    }

    /**
     * Creates dst if it is missing, and FileOutputStream then truncates it, so an existing
     * destination is overwritten. transferTo is asked for the full source size from offset 0.
     */
    @Throws(IOException::class)
    fun copyFile(src: File, dst: File) {
        if (!dst.exists()) {
            if (!dst.createNewFile())
                throw IOException("Unable to create file " + dst.absolutePath)
        }
        FileInputStream(src).use { input ->
            FileOutputStream(dst).use { output ->
                val inChannel = input.channel
                val outChannel = output.channel
                inChannel.transferTo(0, inChannel.size(), outChannel)
            }
        }
    }

    /**
     * Closes the given input stream when done, so the caller gives up ownership of it.
     */
    @Throws(IOException::class)
    fun copyFileStream(input: InputStream, dst: File) {
        if (!dst.exists()) {
            if (!dst.createNewFile())
                throw IOException("Unable to create file " + dst.absolutePath)
        }
        input.use {
            FileOutputStream(dst).use { output -> input.copyTo(output) }
        }
    }


    private fun saveToPublicStorage(path: String): Uri? {
        val srcFile = File(path)
        // The copy keeps the source file name, so two sources with the same name write to the same
        // cache file.
        val dstFile = File(QmlApi.instance.externalCacheDir, srcFile.name)
        try {
            copyFile(srcFile, dstFile)
        } catch (e: IOException) {
            QmlApi.le("unable to copy %s to %s", path, Uri.fromFile(dstFile))
            e.printStackTrace()
            return null
        }

        var dstUri: Uri? = null
        // With useDeprecatedFileUri set, a raw file Uri is returned. The StrictMode method is
        // looked up and invoked by reflection, and any failure there is only logged.
        if (QmlApi.useDeprecatedFileUri) {
            try {
                val m = StrictMode::class.java.getMethod("disableDeathOnFileUriExposure")
                m.invoke(null)
            } catch (e: Exception) {
                QmlApi.le(e.toString())
            }
            dstUri = Uri.fromFile(dstFile)
        } else {
            // Otherwise the copy is exposed as a content Uri through the FileProvider authority.
            dstUri = FileProvider.getUriForFile(QmlApi.instance.applicationContext, QmlApi.fileProviderAuthority, dstFile)
        }
        return dstUri
    }

    private fun saveToInternalCache(path: String): Uri? {
        val srcFile = File(path)
        val dstFile = File(QmlApi.instance.cacheDir, srcFile.name)
        try {
            copyFile(srcFile, dstFile)
        } catch (e: IOException) {
            QmlApi.le("unable to copy %s to %s", path, Uri.fromFile(dstFile))
            e.printStackTrace()
            return null
        }
        return Uri.fromFile(dstFile)
    }

    @SuppressLint("NewApi")
    fun saveToPhotoStorageLocation(filePaths: Array<out String>) {
        QmlApi.ld("saveToPhotoStorageLocation(...)")
        // Inserts each file as a new MediaStore image row and then streams its bytes into that
        // row. A failed insert skips that file, and a failed write deletes the row just created so
        // no empty entry remains.
        fun save() {
            val resolver = QmlApi.instance.contentResolver;
            for (path in filePaths) {
                val srcFile = File(path);
                val relativeLocation = Environment.DIRECTORY_PICTURES;
                var mimeType = getMimeType(path);
                val contentValues = ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, srcFile.name);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                // RELATIVE_PATH is set only from Android Q; older versions leave it out.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);
                val imageUri = try {
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)!!;
                } catch (e: Exception) {
                    QmlApi.le("Error inserting picture in MediaStore: %s", e.message ?: "unknown error");
                    continue
                }
                try {
                    val os = resolver.openOutputStream(imageUri)!!;
                    os.use { srcFile.inputStream().use { input -> IOUtils.copy(input, os) } };
                } catch (e: Exception) {
                    resolver.delete(imageUri, null, null);
                    QmlApi.le("Error adding picture to gallery: %s", e.message ?: "unknown error");
                }
            }
        }
        // From Android 13 no permission is requested; on earlier versions save is handed to
        // runWithPermission along with the legacy write permission.
        if (QmlApi.apiLevel >= Build.VERSION_CODES.TIRAMISU)
            save()
        else
            QmlApi.instance.runWithPermission(
                QmlApi.PERMISSIONS_REQUEST_FILE_EXPORTER, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), ::save
            )
    }

    @Throws(Exception::class)
    fun prepareSmartOfficeTempFolder(): File {
        // Recreates an empty folder under internal files on every call. A failed mkdirs throws,
        // and openInSmartOffice treats that as a reason to abort.
        val tmpSmartOfficeFolder = File(QmlApi.instance.filesDir, "openFiles/SecureOffice");

        if (!tmpSmartOfficeFolder.exists() && !tmpSmartOfficeFolder.mkdirs())
            throw Exception("Unable to create tmp smartoffice folder");
        QmlApi.instance.clearFolderContents(tmpSmartOfficeFolder);
        return tmpSmartOfficeFolder;
    }

    const val SMARTOFFICE_CLASS = "com.alteria.secureoffice.SecureEditor"
    var translatedSecureOfficeStrings: Bundle? = null


    fun openInSmartOffice(filePath: String) {
        QmlApi.ld("openInSmartOffice(%s)", filePath)
        var openFile: String
        try {
            val srcFile = File(filePath)
            val dstDir = prepareSmartOfficeTempFolder()
            val dstFile = File(dstDir, srcFile.name)
            copyFile(srcFile, dstFile)
            openFile = dstFile.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        // A file Uri to the private copy, not a content Uri.
        val uri = Uri.fromFile(File(openFile))
        val mimeType = getMimeType(openFile);

        var params = Bundle();
        // Translated strings go in first, so the three fixed keys below override any entries with
        // the same names; a null bundle adds nothing.
        params.putAll(translatedSecureOfficeStrings ?: Bundle());
        params.putBoolean("allow_screenshots", QmlApi.allowScreenshots);
        params.putInt("START_PAGE", 1)
        params.putBoolean("IS_TEMPLATE", false);
        QmlApi.ld("Launching smartoffice");
        val intent = Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // setClassName with a Context resolves the class inside this app's own package.
        intent.setClassName(QmlApi.instance, SMARTOFFICE_CLASS);
        intent.putExtras(params);
        QmlApi.instance.startActivity(intent);
    }

    fun setSecureOfficeStrings(strings: Bundle) {
        translatedSecureOfficeStrings = strings
    }

    /**
     * Only places the URL on the clipboard under the given label; no share sheet is shown.
     */
    fun shareUrl(url: String, label: String) {
        val clipboard = QmlApi.instance.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = ClipData.newPlainText(label, url)
        clipboard.setPrimaryClip(clipData)
    }

    fun canPrintData(): Boolean {
        // A null or non-PrintManager service gives false.
        return QmlApi.instance.getSystemService(Context.PRINT_SERVICE) is PrintManager
    }

    fun sendToPrinter(pdfData: ByteArray, name: String) {
        var printManager = QmlApi.instance.getSystemService(Context.PRINT_SERVICE) as PrintManager
        // Uses default print attributes; the name serves as both the job name and the document
        // name in PrintDocumentInfo.
        printManager.print(name, ByteArrayDocumentAdapter(pdfData, name), PrintAttributes.Builder().build())
    }

    external fun uploadFiles(files: Array<String>)

    external fun uploadFileVersion(path:String)

}
