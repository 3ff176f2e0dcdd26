/*
 * Keeps an external file under watch and sends its edits back. beginWatching starts this service
 * with the file's URI, and onStartCommand builds a FileChangeObserver on the file's parent
 * directory. When an edit completes, the observer copies the external file into an internal file
 * under filesDir. A copy only marks changes as pending; it is uploaded through
 * JFileExporter.uploadFileVersion when another file replaces the observer or when syncAndClose
 * runs. The one observer lives in the companion, so the companion functions and the running
 * service share it.
 */
package com.alteria.nativecomponents

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.FileObserver
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.alteria.nativecomponents.QmlApi.Companion.apiLevel
import com.alteria.nativecomponents.QmlApi.Companion.ld
import com.alteria.nativecomponents.QmlApi.Companion.le
import java.io.File
import java.io.IOException

/**
 * A long-running service that monitors for file changes on an "open file" operation.
 * If a change is detected, we upload the file back to the app who initiated it, and then commit
 * it back to the app.
 * This can give users the illusion that another app is "editing" their files directly.
 *
 * @see JFileExporter
 */
class JFileWatcher : Service() {
    companion object {
        const val OPEN_FILES_FOLDER = "openFiles"
        val CHANNEL_ID = "qml_file_monitoring"
        private var fileObserver: FileChangeObserver? = null
        /**
         * onStartCommand uses the URI's path as a filesystem path, so the path must name the file
         * on disk.
         */
        fun beginWatching(fileUri: Uri) {
            val serviceIntent = Intent(QmlApi.instance, JFileWatcher::class.java).apply {
                data = fileUri
            }
            if (apiLevel >= Build.VERSION_CODES.O) {
                QmlApi.instance.startForegroundService(serviceIntent)
            } else {
                QmlApi.instance.startService(serviceIntent)
            }
        }
        /**
         * Uploads any pending copy before dropping the observer, so edits already copied are not
         * lost. On O and later it also stops the service; below O it does not, and onDestroy calls
         * it instead.
         */
        fun syncAndClose() {
            fileObserver?.apply {
                uploadChanges()
                stopWatching()
            }
            fileObserver = null
            if (apiLevel >= Build.VERSION_CODES.O) {
                val intent = Intent(QmlApi.instance, JFileWatcher::class.java)
                QmlApi.instance.stopService(intent)
            }
        }
    }

    /**
     * Watching the parent directory means events name the file by its bare name, and a file
     * created or moved into the directory under that name is still seen.
     */
    private class FileChangeObserver(path: String) : FileObserver(File(path).parent) {
        private val externalFile = File(path)
        /**
         * For an external path /storage/x/report.docx, the watched directory is /storage/x and the
         * copy is filesDir/openFiles/report.docx. Both share the name report.docx, which onEvent
         * compares against.
         */
        private val internalFile = File(
            QmlApi.instance.filesDir,
            "$OPEN_FILES_FOLDER${File.separator}${externalFile.name}"
        )
        /**
         * Written on the observer's event thread and read by whichever thread calls uploadChanges.
         * pendingChanges means the copy is newer than the last upload; fileModified means a MODIFY
         * was seen since the last copy.
         */
        @Volatile private var pendingChanges = false
        @Volatile private var fileModified = false

        init {
            // A failed mkdir is only logged, and construction continues.
            val internalCache = checkNotNull(internalFile.parentFile)
            if(!internalCache.exists()){
                if(!internalCache.mkdir()) {
                    // This shouldn't ever happen...
                    le("Unable to create '$OPEN_FILES_FOLDER' folder in the internal cache directory")
                }
            }
            ld(
                "Creating observer for path '%s' (internal file: '%s')",
                externalFile.parent ?: "unknown path",
                internalFile.absolutePath
            )
        }

        override fun startWatching() {
            super.startWatching()
            ld("starting observer for path '%s'", externalFile.parent ?: "unknown path")
        }

        override fun stopWatching() {
            ld("stopping observer for path '%s'", externalFile.parent ?: "unknown path")
            super.stopWatching()
        }

        override fun onEvent(event: Int, path: String?) {
            // Comparing with internalFile.name works because it equals the external file's name.
            if (path == null || internalFile.name != path) {
                return;
            }
            ld("got event: %s", eventToString(event))
            // A write counts as finished only at CLOSE_WRITE or DELETE after at least one MODIFY.
            // So MODIFY, MODIFY, CLOSE_WRITE copies once, while opening and closing for write with
            // no write copies nothing. CREATE and MOVED_TO copy at once.
            val fileChanged = when (event) {
                CLOSE_WRITE -> {
                    if (fileModified) {
                        true
                    } else {
                        false
                    }
                }
                MODIFY -> {
                    fileModified = true
                    false
                }

                // If the file is gone by now, updateInternalFile returns early and fileModified
                // stays set.
                DELETE -> {
                    ld("file deleted")
                    if (fileModified) {
                        true
                    } else {
                        false
                    }
                }

                MOVED_TO, CREATE -> true

                else -> {
                    false
                }
            }
            if (fileChanged) {
                ld("File '%s' was modified!", path)
                updateInternalFile()
            }
        }

        private fun eventToString(type: Int) =
            when (type) {
                ACCESS -> "ACCESS"
                MODIFY -> "MODIFY (something was written to a file in this dir)"
                CLOSE_WRITE -> "CLOSE_WRITE"
                CLOSE_NOWRITE -> "CLOSE_NOWRITE"
                CREATE -> "CREATE (something was created in this dir)"
                DELETE -> "DELETE (something in dir was deleted)"
                DELETE_SELF -> "DELETE_SELF (dir was deleted)"
                MOVE_SELF -> "MOVE_SELF (dir was moved)"
                MOVED_FROM -> "MOVED_FROM (something moved out of this dir)"
                MOVED_TO -> "MOVED_TO (something moved into this dir)"
                OPEN -> "OPEN (something in this dir was opened)"
                else -> "unknown/other file event code"
            }

        /**
         * Only a successful copy clears fileModified and sets pendingChanges. A missing file or an
         * IOException leaves both flags as they were, so a later event can retry.
         */
        private fun updateInternalFile() {
            if (!externalFile.exists()) {
                ld("External file %s no longer exists!", externalFile.absolutePath)
                return
            }
            ld(
                "copying external file %s to internal file %s",
                externalFile.absolutePath,
                internalFile.absolutePath
            )
            try {
                JFileExporter.copyFile(externalFile, internalFile)
                fileModified = false
                pendingChanges = true
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        fun uploadChanges() {
            if (pendingChanges) {
                ld("Uploading new file version from %s", internalFile.absolutePath)
                JFileExporter.uploadFileVersion(internalFile.absolutePath)
                // Cleared after the upload call, so each copied version is uploaded at most once.
                pendingChanges = false
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Per-Android guidelines, all services need to call "startForeground" within 5 seconds
        // of the service being started to inform the user that a long-running background task
        // is on-going. Even if the service dies immediately after, we need to put out a notification
        // or the system will terminate the calling app.

        intent?.apply {
            // A null intent, as a sticky restart can deliver, skips this whole block.
            if (apiLevel >= Build.VERSION_CODES.O) {
                val notifyDesc = NotificationCompat.Builder(this@JFileWatcher, CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("")
                    .build()
                if (apiLevel >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(1, notifyDesc, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                } else {
                    startForeground(1, notifyDesc)
                }
            }
            // Both checks throw IllegalStateException when the intent has no URI or the URI has no
            // path.
            val fileUri = checkNotNull(data)
            val correspondingFile = checkNotNull(fileUri.path)
            // A repeated beginWatching reaches this running instance. The previous file's pending
            // copy is uploaded before its observer is replaced.
            fileObserver?.apply {
                uploadChanges()
                stopWatching()
            }
            fileObserver = FileChangeObserver(correspondingFile).also {
                it.startWatching()
            }
        }


        // We want the service to restart if it terminates.
        return START_STICKY
    }

    override fun onDestroy() {
        ld("onDestroy")
        // On O and later, syncAndClose flushes before it stops the service. Below O, the flush
        // happens here when the service is destroyed.
        if (apiLevel < Build.VERSION_CODES.O) {
            syncAndClose()
        }
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
