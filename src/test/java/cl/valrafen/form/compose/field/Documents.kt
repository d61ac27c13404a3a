/*
 * A content provider that serves three fixed test documents, each looked up by the last segment of
 * its Uri. query gives a one-row cursor of name and size, getType gives a MIME type from a fixed
 * map, and openFile gives a read-only temp file holding the document's bytes.
 */
package cl.valrafen.form.compose.field

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File

/** Serves test documents as a picker's provider does: name and size, type, and bytes. */
class Documents : ContentProvider() {
    companion object {
        const val AUTHORITY = "cl.valrafen.form.compose.test.documents"
        private val types = mapOf("report.pdf" to "application/pdf", "photo.png" to "image/png", "notes.txt" to "text/plain")

        fun uri(name: String): Uri = Uri.parse("content://$AUTHORITY/$name")

        /**
         * Sizes grow by 1000 with the name's place in the map: report.pdf gets 1500 bytes,
         * photo.png 2500 and notes.txt 3500. An unknown name has index -1 and gets 500.
         */
        fun bytes(name: String) = ByteArray(1500 + 1000 * types.keys.indexOf(name)) { it.toByte() }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply {
            val name = uri.lastPathSegment!!
            // Each requested column gets the size when it is SIZE and the name otherwise, in
            // projection order.
            addRow(projection!!.map { if (it == OpenableColumns.SIZE) bytes(name).size.toLong() else name })
        }

    override fun getType(uri: Uri) = types[uri.lastPathSegment]

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File.createTempFile("document", null).apply { deleteOnExit(); writeBytes(bytes(uri.lastPathSegment!!)) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?) = throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = throw UnsupportedOperationException()
}
