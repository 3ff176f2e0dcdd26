package com.alteria.nativecomponents

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class UriWrapper
(private val m_Context: Context, private val m_Uri: Uri) {
    // Returns the name of the file, including extension.
    fun fileName(fileIndex: Int? = null): String? {
        var fileName: String? = null

        if (m_Uri.scheme == "file") {
            fileName = m_Uri.lastPathSegment
        } else if (m_Uri.scheme == "content") {
            var filename_title: String? = getStringColumn(MediaStore.MediaColumns.TITLE, null)
            var filename_display_name: String? = getStringColumn(MediaStore.MediaColumns.DISPLAY_NAME, null)
            val filename_mime_type = getStringColumn(MediaStore.MediaColumns.MIME_TYPE, "")

            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(filename_mime_type)

            // first check if one of the names contains a file extension
            if (filename_title != null && filename_title.contains(".")) {
                fileName = filename_title
            } else if (filename_display_name != null && filename_display_name.contains(".")) {
                fileName = filename_display_name
            } else {
                // if not: get the name
                fileName = filename_title

                // if there is no name use the display name
                if (fileName == null) {
                    fileName = filename_display_name
                }

                // finally if there is still no name use a default one
                if (fileName == null) {
                    QmlApi.le("Unable to get file name from Uri %s", m_Uri.toString())
                    if (fileIndex != null) {
                        fileName = "NewFile_$fileIndex"
                    } else {
                        fileName = "NewFile"
                    }
                }

                // add the extension
                if (extension != null) {
                    fileName += ".$extension"
                }
            }
        } else {
            QmlApi.le("Unable to get file name from Uri %s", m_Uri.toString())
            if (fileIndex != null) {
                fileName = "NewFile_$fileIndex"
            } else {
                fileName = "NewFile"
            }
        }

        return fileName
    }

    fun getFilePath(): String? {
        if (m_Uri.scheme != null && m_Uri.scheme == "file" && m_Uri.path != null && m_Uri.path != "") {
            return m_Uri.path
        } else {
            // not a valid file uri
            return null
        }
    }

    // Returns the url of this file.
    fun uri(): Uri {
        return m_Uri
    }

    fun getStringColumn(columnName: String, defaultValue: String?): String? {
        var cursor: Cursor? = null
        try {
            cursor = m_Context.contentResolver.query(m_Uri, arrayOf(columnName), null, null, null)
            if (cursor == null) return defaultValue
            val columnIndex = cursor.getColumnIndexOrThrow(columnName)

            cursor.moveToFirst()
            return cursor.getString(columnIndex)
        }
        catch (e: IllegalArgumentException) {}
        catch (e: SecurityException) {}
        catch (e: Exception) {
            QmlApi.le("Unexpected exception fetching column %s from URI %s: %s", columnName, m_Uri.toString(), e.message ?: "unknown error")
            e.printStackTrace()
        }
        finally {
            if (cursor != null) cursor.close()
        }

        return defaultValue
    }

    fun getIntColumn(column_name: String, default_value: Int): Int {
        var cursor: Cursor? = null
        try {
            cursor = m_Context.contentResolver.query(m_Uri, arrayOf(column_name), null, null, null)
            if (cursor == null) return default_value
            val column_index = cursor.getColumnIndexOrThrow(column_name)

            cursor.moveToFirst()
            return cursor.getInt(column_index)
        }
        catch (e: IllegalArgumentException) {}
        catch (e: Exception) {
            QmlApi.le("Unexpected exception fetching column %s from URI %s: %s", column_name, m_Uri.toString(), e.message ?: "unknown error")
            e.printStackTrace()
        }
        finally {
            if (cursor != null) cursor.close()
        }

        return default_value
    }

    // Writes the stream contents into a local file. Returns the absolute path of the file or throws an exception at fail.
    @Throws(Exception::class)
    fun writeStreamToFolder(output_folder: File, fileIndex: Int? = null): String {
        if (getFilePath() != null) {
            throw IllegalArgumentException("Cannot call writeStreamToFolder for a file uri")
        }

        val istream: InputStream
        try {
            istream = m_Context.contentResolver.openInputStream(m_Uri) ?: throw Exception()
        }
        catch (e: Exception) {
            QmlApi.le("Unable to get input stream from uri ('%s')", e.message ?: "unknown error")
            throw e
        }

        try {
            //Get the name of the file. if it can't get the name throw an exception
            val filename = fileName(fileIndex) ?: throw Exception("Unable to get fileName")

            //Creates the output folder
            if (!output_folder.exists() && !output_folder.mkdir()) {
                throw Exception("Unable to create output folder")
            }

            // only the last path component is used so the file stays inside the output folder
            val ofile = File(output_folder.absolutePath, File(filename).name)
            val ostream = BufferedOutputStream(FileOutputStream(ofile))
            val buffer = ByteArray(1024)

            var len: Int

            while (true) {
                len = istream.read(buffer)
                if (len == -1) {
                    break
                }
                ostream.write(buffer, 0, len)
            }

            ostream.flush()
            ostream.close()

            istream.close()

            return ofile.absolutePath
        }
        catch (e: IOException) {
            QmlApi.le("Unable to write input stream to file ('%s')", e.message ?: "unknown error")
            throw e
        }
    }
}
