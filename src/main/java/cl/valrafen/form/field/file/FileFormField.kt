package cl.valrafen.form.field.file

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * A form field holding the files a user picks, one [FileState] row each, in the order added.
 *
 * Accepted files are uploaded one at a time, in that order, in [scope]: [upload] stores the document
 * behind the Uri wherever the app keeps its files, reading it through the ContentResolver, reports
 * progress from 0.0 to 1.0 and returns the stored file. A file whose MIME type [acceptableMimeTypes]
 * (when not null) does not list is [FileState.Invalid] and never uploads; an entry with the wildcard
 * subtype takes the whole type.
 */
open class FileFormField<T : FileInfo>(
    val title: String?,
    val description: String? = null,
    val optional: Boolean = false,
    val fileCountRequired: IntRange? = null,
    val acceptableMimeTypes: List<String>? = null,
    scope: CoroutineScope,
    private val upload: suspend (file: FileInfo, uri: Uri, contentResolver: ContentResolver, onProgress: (Double) -> Unit) -> T
) {
    private val files = MutableStateFlow<List<FileState>>(emptyList())
    private val queue = Channel<FileState.Waiting>(Channel.UNLIMITED)

    /** The rows, emitted anew after each change. */
    val liveState: StateFlow<List<FileState>> = files

    /** Names the files whose type is not accepted; null while there are none. */
    val errorMessage: Flow<String?> = files.map { rows ->
        rows.filterIsInstance<FileState.Invalid>().takeIf { it.isNotEmpty() }
            ?.joinToString(postfix = ": file type not accepted") { it.file.name }
    }

    init {
        scope.launch {
            for (waiting in queue) uploadFile(waiting)
        }
    }

    /** Appends the document behind [uri], with its display name, size and MIME type. */
    fun addFile(uri: Uri, contentResolver: ContentResolver) {
        val file = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)!!.use {
            it.moveToFirst()
            FileInfo(it.getString(0), contentResolver.getType(uri), it.getLong(1))
        }
        if (accepts(file.mimeType)) {
            val waiting = FileState.Waiting(file, uri, contentResolver)
            files.update { it + waiting }
            queue.trySend(waiting)
        } else {
            files.update { it + FileState.Invalid(file) }
        }
    }

    /** Drops a row; a waiting file is then never uploaded. */
    fun removeFile(fileState: FileState) = files.update { it - fileState }

    /** Puts a failed file back to waiting, at the end of the upload queue. */
    fun retryFile(fileState: FileState.Failed) {
        if (replace(fileState, fileState.waiting)) queue.trySend(fileState.waiting)
    }

    private fun accepts(mimeType: String?) = acceptableMimeTypes?.any {
        it == mimeType || it.endsWith("/*") && mimeType?.startsWith(it.dropLast(1)) == true
    } ?: true

    private suspend fun uploadFile(waiting: FileState.Waiting) {
        var row: FileState = waiting
        fun show(next: FileState) = replace(row, next).also { row = next }
        // A file removed while it waited is skipped.
        if (!show(FileState.Progress(waiting.file, 0.0))) return
        show(
            try {
                FileState.Complete(upload(waiting.file, waiting.uri, waiting.contentResolver) {
                    show(FileState.Progress(waiting.file, it))
                })
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                FileState.Failed(waiting)
            }
        )
    }

    /** Puts [new] where [old] stands; false when old is no longer a row. */
    private fun replace(old: FileState, new: FileState): Boolean {
        var found = false
        files.update { rows ->
            found = old in rows
            rows.map { if (it === old) new else it }
        }
        return found
    }
}
