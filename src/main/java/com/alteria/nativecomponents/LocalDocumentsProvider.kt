package com.alteria.nativecomponents

import android.app.AuthenticationRequiredException
import android.app.PendingIntent
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Point
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import android.text.TextUtils
import android.webkit.MimeTypeMap

import com.beust.klaxon.Converter
import com.beust.klaxon.JsonObject
import com.beust.klaxon.JsonValue
import com.beust.klaxon.Klaxon
import com.teamdrive.client.R

import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.security.MessageDigest

import org.apache.commons.io.FilenameUtils

/** Manages documents and exposes them to the Android system for sharing. */
class LocalDocumentsProvider : DocumentsProvider() {
    /**
     * authenticated and expiry are in seconds; spaces is keyed by space ID.
     */
    class ExternalFileAccess(
        val authenticated: Long,
        val expiry: Long,
        val spaces: SpaceMap,
    )

    /**
     * path is the folder a space maps to; readonly refuses deletes, renames, creates, moves and
     * opening for write.
     */
    class Space(val path: String, val readonly: Boolean)
    /**
     * A named subclass so the converter can recognise this exact class.
     */
    class SpaceMap : HashMap<Long, Space>()

    private var externalFileAccess: ExternalFileAccess? = null

    /** converts the spaces map, keyed by space ID, between JSON and SpaceMap. */
    val converter: Converter =
        object : Converter {
            // Exact class equality, so only SpaceMap fields use this converter.
            override fun canConvert(cls: Class<*>): Boolean = cls == SpaceMap::class.java

            override fun fromJson(jv: JsonValue): Any? {
                val spaces = SpaceMap()
                // Entries whose key is not a number or whose value is not an object are skipped
                // rather than failing the parse. A missing path becomes an empty string and a
                // missing readonly becomes false.
                jv.obj?.forEach { (key, value) ->
                    val space = value as? JsonObject ?: return@forEach
                    val spaceID = key.toLongOrNull() ?: return@forEach
                    spaces[spaceID] = Space(space.string("path") ?: "", space.boolean("readonly") ?: false)
                }
                return spaces
            }

            override fun toJson(value: Any): String {
                val json = JsonObject()
                (value as SpaceMap).forEach { (spaceID, space) ->
                    json[spaceID.toString()] =
                        JsonObject(mutableMapOf<String, Any?>("path" to space.path, "readonly" to space.readonly))
                }
                return json.toJsonString()
            }
        }

    private val DEFAULT_ROOT_PROJECTION =
        arrayOf(
            DocumentsContract.Root.COLUMN_ROOT_ID,
            DocumentsContract.Root.COLUMN_ICON,
            DocumentsContract.Root.COLUMN_TITLE,
            DocumentsContract.Root.COLUMN_FLAGS,
            DocumentsContract.Root.COLUMN_DOCUMENT_ID,
        )

    private val DEFAULT_DOCUMENT_PROJECTION =
        arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_ICON,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_FLAGS,
            DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
        )

    /** reads the access file containing information about shared folders. */
    private fun refreshExternalFileAccessInfo(): Boolean {
        // Reassigned on every call, so a missing or unparsable file also clears access that was
        // loaded earlier.
        externalFileAccess =
            try {
                val path =
                    context!!.filesDir.path +
                        File.separator +
                        ".teamdrive" +
                        File.separator +
                        "access.conf"
                val f = File(path)
                val klaxon = Klaxon().converter(converter)
                FileReader(f).use {
                    klaxon.parse<ExternalFileAccess>(it)
                }
            } catch (e: Exception) {
                null
            }

        return externalFileAccess != null
    }

    /** returns true if access info was read and authentication has not expired. */
    private fun isProviderEnabled(): Boolean {
        // The file is re-read on every check so changes to it apply without restarting the
        // provider.
        if (!refreshExternalFileAccessInfo()) return false
        externalFileAccess.let {
            if (it == null) return false
            // now is in seconds to match authenticated and expiry.
            return authRequired(
                it.authenticated,
                it.expiry,
                System.currentTimeMillis() / 1000,
            ).not()
        }
    }

    /** checks if the provider is enabled and if not creates or touches a file to signal that the
     * user tried to interact with the shared folders. On Android 8 and later asks for
     * authentication instead of returning false.
     */
    private fun checkProviderEnabled(): Boolean {
        val res = isProviderEnabled()

        // The marker file must be written before the exception below, otherwise on Android 8 and
        // later it would never be touched. Its modification time records the latest attempt.
        if (!res) {
            val path =
                context!!.filesDir.path +
                    File.separator +
                    ".teamdrive" +
                    File.separator +
                    ".authRequested"
            val f = File(path)
            if (!f.exists()) {
                f.createNewFile()
            } else {
                f.setLastModified(System.currentTimeMillis())
            }
        }
        // The system shows this to the user and can launch the app's own launch activity through
        // the PendingIntent; newer Android versions require a mutability flag on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !res) {
            throw AuthenticationRequiredException(Throwable("Authentication Required"), PendingIntent.getActivity(context, 0, context!!.packageManager.getLaunchIntentForPackage(context!!.applicationContext.packageName), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }

        return res
    }

    /** makes Qt backend aware a file its been managing has been changed. */
    private fun notifyFileChange(
        spaceID: Long,
        path: String,
    ) {
        // Does nothing if the access info or space is gone. The checks throw IllegalStateException
        // for a read-only space or a path outside the space.
        val eai = externalFileAccess ?: return
        val space = eai.spaces[spaceID] ?: return
        check(!space.readonly)
        val parent = checkNotNull(File(path).parent)
        check(parent.startsWith(space.path))
        // Passes the file's parent folder relative to the space, always with a leading separator.
        // For space /data/s, /data/s/a/b.txt gives "/a" and /data/s/b.txt gives "/".
        registerFileChange(spaceID, File.separator + parent.removePrefix(space.path).removePrefix(File.separator))
    }

    /** returns document ID in expected format. */
    private fun getDocumentId(
        spaceID: Long?,
        fileName: String?,
    ): String {
        // IDs are "root:" for the root, "root:<spaceID>:" for a space folder and
        // "root:<spaceID>:<relative path>" below it, e.g. space 7 at /data/s and /data/s/a/b.txt
        // gives "root:7:a/b.txt". Returns "" when a file name is given without a known space.
        var result = "root:"
        if (spaceID != null) {
            result = "root:$spaceID:"
        }

        if (fileName != null) {
            val eai = externalFileAccess ?: return ""
            val space = spaceID?.let { eai.spaces[it] } ?: return ""
            // Throws IllegalStateException when the file is not under its space folder.
            check(fileName.startsWith(space.path))
            result += fileName.removePrefix(space.path).removePrefix(File.separator)
        }
        return result
    }

    /** returns space ID and filename of local document given its document ID.
     *  returns (0, "") if the document ID can't be resolved.
     */
    private fun getFilename(documentId: String?): Pair<Long, String> {
        if (documentId == null) return Pair(0, "")
        // limit = 3 keeps colons inside the path, so "root:7:a:b.txt" splits into "root", "7" and
        // "a:b.txt". "root:" splits into only two parts, so the root always resolves to (0, ""),
        // which callers treat as the root.
        val split = documentId.split(":", limit = 3)
        if (split.size != 3) return Pair(0, "")

        val spaceID = split[1].toLongOrNull()
        if (spaceID != null) {
            val path = split[2]
            val eai = externalFileAccess ?: return Pair(0, "")
            val space = eai.spaces[spaceID] ?: return Pair(0, "")
            if (path.isEmpty()) {
                return Pair(spaceID, space.path)
            }
            // a path that leaves its space can't be resolved.
            if (!File(space.path, path).normalize().startsWith(File(space.path).normalize())) return Pair(0, "")
            // The joined path is returned unnormalised; the check above is what keeps it inside
            // the space.
            return Pair(spaceID, (space.path + File.separator + path))
        }
        return Pair(0, "")
    }

    /**
     * An unknown space or missing access info counts as read-only, so writes are refused.
     */
    private fun getIsSpaceReadOnly(spaceID: Long): Boolean {
        val eai = externalFileAccess ?: return true
        val space = eai.spaces[spaceID] ?: return true
        return space.readonly
    }

    /** Check if filename is one of the shared folders, passed in filename must already be expected
     * format (full path).
     */
    private fun getIsSpaceFolder(fileName: String): Boolean {
        val eai = externalFileAccess ?: return false
        for (s in eai.spaces) {
            if (s.value.path == fileName) {
                return true
            }
        }
        return false
    }

    /** Generates a unique file name in the output folder passed in as outputDir with the given
     * filename. If filename already exists, add a number to it to make it unique.
     *  outputDir path to check for unique files in.
     *  filename to try and make unique.
     *  Returns unique path.
     */
    private fun makeUnique(
        outputDir: String,
        filename: String?,
    ): String {
        // The parent check rejects names with separators or "..", e.g. "a/b" or "../x".
        var fullName = outputDir + File.separator + filename
        // the name has to stay directly in the output folder.
        if (File(fullName).normalize().parentFile != File(outputDir).normalize()) throw UnsupportedOperationException()
        val baseName = FilenameUtils.getBaseName(filename)
        val ext = FilenameUtils.getExtension(filename)
        var dotExtension = ""
        if (ext.length > 0) {
            dotExtension = ".$ext"
        }

        // "report.pdf" becomes "report (1).pdf", then "report (2).pdf"; "notes" becomes "notes
        // (1)".
        var i = 0
        while (File(fullName).exists()) {
            i++
            fullName = outputDir + File.separator + baseName + " ($i)" + dotExtension
        }

        return fullName
    }

    /** returns path to app cache folder for local document provider. */
    private fun cachePath(): String {
        return context!!.cacheDir.absolutePath +
            File.separator +
            "LocalDocumentsProvider"
    }

    /** given a documentID returns the relevant cache path. */
    private fun cacheFilename(documentId: String): String {
        val (spaceID, filePath) = getFilename(documentId)
        if (spaceID == 0L || TextUtils.isEmpty(filePath)) {
            throw UnsupportedOperationException()
        }
        // The 64-character hex digest gives each document ID one fixed, flat cache file name,
        // however deep its path.
        val documentHash = sha256(documentId).toHex()
        return cachePath() + File.separator + documentHash
    }

    /** copy given document from its permenant location to cache. */
    private fun copyToCache(documentId: String): Boolean {
        val (spaceID, filePath) = getFilename(documentId)
        if (spaceID == 0L || TextUtils.isEmpty(filePath)) {
            throw UnsupportedOperationException()
        }
        val cacheFilename = cacheFilename(documentId)
        val tempFileIn = File(filePath)
        val tempFileOut = File(cacheFilename)
        // Overwrite replaces a cache copy left by an earlier open.
        val r = tempFileIn.copyTo(tempFileOut, true)
        return r.exists()
    }

    /** move given document from cache location back to its permenant storage. */
    private fun moveFromCache(documentId: String): Boolean {
        val (spaceID, filePath) = getFilename(documentId)
        if (spaceID == 0L || TextUtils.isEmpty(filePath)) {
            throw UnsupportedOperationException()
        }

        val tempFileIn = File(cacheFilename(documentId))
        val tempFileOut = File(filePath)
        // Copied rather than renamed; returns false if the cache copy can't be deleted, even
        // though the copy back succeeded.
        val r = tempFileIn.copyTo(tempFileOut, true)
        return removeFromCache(documentId) && r.exists()
    }

    /** remove given document from cache. */
    private fun removeFromCache(documentId: String): Boolean {
        val tempFile = File(cacheFilename(documentId))
        // A cache file that doesn't exist counts as removed.
        return tempFile.exists().not() || tempFile.delete()
    }

    /** interface method for deleting a file.
     *  restricts readonly spaces and communcates with Qt backend.
     */
    override fun deleteDocument(documentId: String?) {
        // On Android 8 and later checkProviderEnabled throws instead of returning false.
        if (!checkProviderEnabled()) return
        val (spaceID, filePath) = getFilename(documentId)
        if (spaceID == 0L || getIsSpaceReadOnly(spaceID) || TextUtils.isEmpty(filePath)) {
            throw UnsupportedOperationException()
        }

        // File.delete fails for a non-empty directory.
        if (!File(filePath).delete()) throw IllegalStateException()
        notifyFileChange(spaceID, filePath)
    }

    /** interface method for renaming a file.
     *  restricts readonly spaces and communcates with Qt backend.
     */
    override fun renameDocument(
        documentId: String?,
        displayName: String?,
    ): String? {
        if (!checkProviderEnabled()) return null
        val (spaceID, filePath) = getFilename(documentId)
        if (spaceID == 0L || getIsSpaceReadOnly(spaceID) || TextUtils.isEmpty(filePath)) {
            throw UnsupportedOperationException()
        }

        // The new name stays in the same folder and never overwrites an existing file.
        val newPath = makeUnique(checkNotNull(File(filePath).parent), displayName)
        if (!File(filePath).renameTo(File(newPath))) throw IllegalStateException()
        notifyFileChange(spaceID, newPath)

        return getDocumentId(spaceID, newPath)
    }

    /** interface method for copying a file.
     *  restricts readonly target spaces and communcates with Qt backend.
     */
    override fun copyDocument(
        sourceDocumentId: String?,
        targetParentDocumentId: String?,
    ): String {
        if (!checkProviderEnabled()) return ""
        val (spaceID, filePath) = getFilename(sourceDocumentId)
        if (spaceID == 0L || TextUtils.isEmpty(filePath)) {
            throw UnsupportedOperationException()
        }

        val (parentSpaceID, parentDirPath) = getFilename(targetParentDocumentId)
        // Only the target space has to be writable; copying out of a read-only space is allowed.
        if (parentSpaceID == 0L || getIsSpaceReadOnly(parentSpaceID) || TextUtils.isEmpty(parentDirPath)) {
            throw UnsupportedOperationException()
        }
        val newPath = makeUnique(parentDirPath, File(filePath).name)
        File(filePath).copyTo(File(newPath))
        notifyFileChange(parentSpaceID, newPath)

        return getDocumentId(parentSpaceID, newPath)
    }

    /** interface method for moving a file.
     *  restricts readonly spaces and communcates with Qt backend.
     */
    override fun moveDocument(
        sourceDocumentId: String?,
        sourceParentDocumentId: String?,
        targetParentDocumentId: String?,
    ): String {
        if (!checkProviderEnabled()) return ""
        val (spaceID, filePath) = getFilename(sourceDocumentId)
        if (spaceID == 0L || getIsSpaceReadOnly(spaceID) || TextUtils.isEmpty(filePath)) {
            throw UnsupportedOperationException()
        }

        val (parentSpaceID, parentDirPath) = getFilename(targetParentDocumentId)
        if (parentSpaceID == 0L || getIsSpaceReadOnly(parentSpaceID) || TextUtils.isEmpty(parentDirPath)) {
            throw UnsupportedOperationException()
        }
        val newPath = makeUnique(parentDirPath, File(filePath).name)
        if (!File(filePath).renameTo(File(newPath))) throw IllegalStateException()
        // Both spaces are told: the target about the new file, the source about the folder it
        // left.
        notifyFileChange(parentSpaceID, newPath)
        notifyFileChange(spaceID, filePath)

        return getDocumentId(parentSpaceID, newPath)
    }

    /** interface method for creating a file.
     *  restricts readonly spaces and communcates with Qt backend.
     */
    override fun createDocument(
        parentDocumentId: String?,
        mimeType: String?,
        displayName: String?,
    ): String {
        if (!checkProviderEnabled()) return ""
        val (spaceID, parentDirPath) = getFilename(parentDocumentId)
        if (spaceID == 0L || getIsSpaceReadOnly(spaceID) || TextUtils.isEmpty(parentDirPath)) {
            throw UnsupportedOperationException()
        }

        val newPath = makeUnique(parentDirPath, displayName)
        if (mimeType == Document.MIME_TYPE_DIR) {
            if (File(newPath).mkdir()) {
                notifyFileChange(spaceID, newPath)
            }
        }

        return getDocumentId(spaceID, newPath)
    }

    /** returns the document itself, opened read only, as its thumbnail. */
    override fun openDocumentThumbnail(
        documentId: String?,
        sizeHint: Point?,
        signal: CancellationSignal?,
    ): AssetFileDescriptor {
        if (!checkProviderEnabled()) throw FileNotFoundException()
        val (spaceID, filePath) = getFilename(documentId)
        if (spaceID == 0L || TextUtils.isEmpty(filePath)) {
            throw UnsupportedOperationException()
        }
        // The whole file is handed out with unknown length; includeFile offers thumbnails only for
        // image types.
        val fd = ParcelFileDescriptor.open(File(filePath), ParcelFileDescriptor.MODE_READ_ONLY)
        return AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    /** returns modifyable document.
     *  the document is copied to a cache file which is handed out instead.
     *  when opened for writing the cache file is copied back once it is closed.
     */
    override fun openDocument(
        documentId: String,
        mode: String,
        signal: CancellationSignal?,
    ): ParcelFileDescriptor {
        if (!checkProviderEnabled()) throw FileNotFoundException()
        // Any mode containing 'w', such as "w", "rw" or "wt", counts as writing.
        val writeMode = mode.indexOf('w') != -1
        val (spaceID, fileName) = getFilename(documentId)
        if (spaceID == 0L || (writeMode && getIsSpaceReadOnly(spaceID)) || TextUtils.isEmpty(fileName)) {
            throw UnsupportedOperationException()
        }

        // when writing, only copy files that already exist.
        if (!writeMode || File(fileName).exists()) {
            if (!copyToCache(documentId)) {
                throw FileNotFoundException()
            }
        }
        // The same file copyToCache wrote to, or that the write open below creates.
        val cacheFile = File(cacheFilename(documentId))

        // listen for changes on main thread.
        val onMainThread = Handler(context!!.mainLooper)
        if (writeMode) {
            // Runs when the descriptor closes; the change is reported only if both the copy back
            // and the cache removal succeed.
            return ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.parseMode(mode), onMainThread) { e ->
                // copy file back to source when writer closes file descriptor.
                if (moveFromCache(documentId)) {
                    notifyFileChange(spaceID, fileName)
                }
            }
        } else {
            // nothing to copy back when readers close the file, just delete the cache copy.
            return ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_ONLY, onMainThread) { e ->
                removeFromCache(documentId)
            }
        }
    }

    /** returns list of files in a given folder, or the shared folders for the root. */
    override fun queryChildDocuments(
        parentDocumentId: String?,
        projection: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        // The root, or any unresolvable parent, lists every space folder as a child.
        val result = MatrixCursor(projection ?: DEFAULT_DOCUMENT_PROJECTION)
        if (!checkProviderEnabled()) return result
        val (spaceID, parentPath) = getFilename(parentDocumentId)
        if (spaceID == 0L || TextUtils.isEmpty(parentPath)) {
            val eai = externalFileAccess ?: return result
            eai.spaces.forEach {
                includeFile(result, it.key, File(it.value.path))
            }
        } else {
            // listFiles returns null for a non-directory or an I/O error, giving an empty result.
            File(parentPath).listFiles()?.forEach { file ->
                includeFile(result, spaceID, file)
            }
        }
        return result
    }

    /** returns list of columns for a given file matching query. */
    override fun queryDocument(
        documentId: String?,
        projection: Array<out String>?,
    ): Cursor {
        val result = MatrixCursor(projection ?: DEFAULT_DOCUMENT_PROJECTION)
        var (spaceID, filePath) = getFilename(documentId)
        if (spaceID == 0L || TextUtils.isEmpty(filePath)) {
            // The root row is returned even when the provider is disabled, because the check sits
            // only in the else branch.
            includeRootDocument(result)
        } else {
            if (!checkProviderEnabled()) return result
            includeFile(result, spaceID, File(filePath))
        }
        return result
    }

    /** returns a path given a file ID. */
    override fun findDocumentPath(
        parentDocumentId: String?,
        childDocumentId: String,
    ): DocumentsContract.Path? {
        // A root ID is given only when no parent is passed in.
        val parentPath = if (parentDocumentId == null) "root" else null
        var path: List<String> = listOf()
        if (!checkProviderEnabled()) return DocumentsContract.Path(parentPath, path)
        val filename = getFilename(childDocumentId)
        var spaceID: Long? = filename.first
        var filePath: String? = filename.second
        if (spaceID == 0L || TextUtils.isEmpty(filePath)) {
            return DocumentsContract.Path(parentPath, path)
        }

        val eai = externalFileAccess ?: return DocumentsContract.Path(parentPath, path)
        val space = eai.spaces[spaceID] ?: return DocumentsContract.Path(parentPath, path)

        // Walks upward from the child, prepending one ID per step. For space 7 at /s and child
        // /s/a/b.txt it yields ["root:", "root:7:", "root:7:a", "root:7:a/b.txt"]. Reaching the
        // space folder nulls spaceID and filePath so the next ID built is "root:", which ends the
        // loop; reaching parentDocumentId ends it earlier.
        while (true) {
            val currentDocumentId = getDocumentId(spaceID, filePath)

            // prepend current to path list.
            path = (listOf(currentDocumentId) + path)

            // current filePath is a space, continue with root.
            if (filePath == space.path) {
                spaceID = null
                filePath = null
            }

            if (currentDocumentId == "root:" || currentDocumentId == parentDocumentId) {
                break
            }

            if (filePath != null) {
                filePath = File(filePath).parent
            }
        }

        return DocumentsContract.Path(parentPath, path)
    }

    /** called when android system first connects to provider.
     *  initialise connection settings.
     */
    override fun onCreate(): Boolean {
        // The library must be loaded before the external call on the next line.
        System.loadLibrary("fileshareutils")
        setNativeFileProviderSharedFolder(context!!.filesDir.path + File.separator + ".teamdrive")
        File(cachePath()).apply { mkdir() }

        // False when the access file can't be read.
        return refreshExternalFileAccessInfo()
    }

    /** interface call for list of root nodes, AKA volumes.
     *  returns columns for each root that exists.
     */
    override fun queryRoots(projection: Array<out String>?): Cursor {
        val result = MatrixCursor(projection ?: DEFAULT_ROOT_PROJECTION)
        // only list the root while the access info can be read.
        if (refreshExternalFileAccessInfo()) {
            result.newRow().apply {
                add(DocumentsContract.Root.COLUMN_ROOT_ID, "root")
                add(DocumentsContract.Root.COLUMN_ICON, R.drawable.ic_launcher)
                add(
                    DocumentsContract.Root.COLUMN_TITLE,
                    context!!.applicationInfo.loadLabel(context!!.packageManager)
                        .toString(),
                )
                add(
                    DocumentsContract.Root.COLUMN_FLAGS,
                    DocumentsContract.Root.FLAG_LOCAL_ONLY or DocumentsContract.Root.FLAG_SUPPORTS_CREATE,
                )
                // This ID resolves to (0, "") in getFilename, which the query methods treat as the
                // root.
                add(DocumentsContract.Root.COLUMN_DOCUMENT_ID, "root:")
            }
        }
        return result
    }

    /** generates dummy meta data for fake root directory. */
    private fun includeRootDocument(result: MatrixCursor) {
        val row = result.newRow()
        row.apply {
            add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, "root:")
            add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, "Root")
            add(DocumentsContract.Document.COLUMN_SIZE, 0)
            add(DocumentsContract.Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR)
            add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, null)
            add(DocumentsContract.Document.COLUMN_FLAGS, 0)
        }
    }

    /** populates columns with actual meta data about passed in files. */
    private fun includeFile(
        result: MatrixCursor,
        spaceID: Long,
        file: File,
    ) {
        val eai = externalFileAccess ?: return
        val space = eai.spaces[spaceID] ?: return
        val row = result.newRow()
        // These columns are required
        row.apply {
            // Built from the absolute path, which getDocumentId requires to start with the space
            // path.
            add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, getDocumentId(spaceID, file.absolutePath))
            add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, file.name)
            add(
                DocumentsContract.Document.COLUMN_ICON,
                if (getIsSpaceFolder(file.absolutePath)) R.drawable.ic_launcher else null,
            )
            // Goes through the document ID so all type detection stays in getDocumentType.
            val mimeType = getDocumentType(getDocumentId(spaceID, file.absolutePath))
            add(DocumentsContract.Document.COLUMN_MIME_TYPE, mimeType)
            var flags = 0
            // Read-only spaces get no edit flags, and folders only get create.
            if (!space.readonly) {
                if (file.isDirectory) {
                    flags = DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE
                } else if (file.canWrite()) {
                    // copy and move flags need android 7.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        flags =
                            DocumentsContract.Document.FLAG_SUPPORTS_WRITE or
                                DocumentsContract.Document.FLAG_SUPPORTS_DELETE or
                                DocumentsContract.Document.FLAG_SUPPORTS_RENAME or
                                DocumentsContract.Document.FLAG_SUPPORTS_COPY or
                                DocumentsContract.Document.FLAG_SUPPORTS_MOVE
                    } else {
                        flags =
                            DocumentsContract.Document.FLAG_SUPPORTS_WRITE or
                                DocumentsContract.Document.FLAG_SUPPORTS_DELETE or
                                DocumentsContract.Document.FLAG_SUPPORTS_RENAME
                    }
                }
            }
            // if file is an image, support thumbnail request command.
            if (mimeType.startsWith("image/")) {
                flags = flags or DocumentsContract.Document.FLAG_SUPPORTS_THUMBNAIL
            }
            add(DocumentsContract.Document.COLUMN_FLAGS, flags)
            add(DocumentsContract.Document.COLUMN_SIZE, file.length())
            add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, file.lastModified())
        }
    }

    /** attempts to interpret mime-type of document based on its file extension. */
    override fun getDocumentType(documentId: String?): String {
        val (spaceID, filePath) = getFilename(documentId)
        if (spaceID == 0L || TextUtils.isEmpty(filePath)) {
            // Unresolvable IDs, including the root, are reported as directories.
            return Document.MIME_TYPE_DIR
        }
        val file = File(filePath)
        if (file.isDirectory) return Document.MIME_TYPE_DIR

        val name = file.name
        val lastDot = name.lastIndexOf('.')
        // "archive.tar.gz" gives "gz"; an unknown extension falls through to octet-stream.
        if (lastDot >= 0) {
            val extension = file.name.substring(lastDot + 1)
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            if (mime != null) {
                return mime
            }
        }

        return "application/octet-stream"
    }

    private fun authRequired(
        authenticated: Long,
        expiry: Long,
        now: Long,
    ): Boolean {
        // This exact expiry value means access never expires.
        if (expiry == 9007199254740991L) {
            return false
        }

        // Auth expires in 1 minute if not explicitly specified
        val timeout = if (expiry == 0L) (authenticated + 60) else expiry

        // Valid only strictly between authenticated and timeout. With authenticated 1000 and
        // expiry 0, now 1001 to 1059 passes; 1000 or 1060 needs authentication again.
        if (now <= authenticated || now >= timeout) {
            return true
        }

        return false
    }

    /**
     * Implemented in the fileshareutils library loaded in onCreate.
     */
    external fun setNativeFileProviderSharedFolder(folder: String)

    external fun registerFileChange(
        spaceID: Long,
        filePath: String,
    )
}

/** returns the SHA-256 digest of the string's UTF-8 bytes. */
fun sha256(input: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())

/**
 * Each byte becomes two hex digits, negative ones included, e.g. -1 gives "ff", so a SHA-256
 * digest gives 64 characters.
 */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
