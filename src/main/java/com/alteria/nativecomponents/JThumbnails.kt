package com.alteria.nativecomponents

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object JThumbnails {
    /** returns the thumbnail encoded as PNG, to be loaded by the Qt app. */
    fun getBytes(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }
}
