package cl.valrafen.form.field.file

import android.content.ContentResolver
import android.net.Uri

/**
 * One row of a [FileFormField]. Rows are told apart by identity, so picking the same document twice
 * gives two rows.
 */
sealed class FileState(val file: FileInfo) {
    /** Accepted and queued for upload. */
    class Waiting(file: FileInfo, internal val uri: Uri, internal val contentResolver: ContentResolver) : FileState(file)

    /** Uploading; progress runs from 0.0 to 1.0. */
    class Progress(file: FileInfo, val progress: Double) : FileState(file)

    /** Uploaded; file is what the field's upload returned. */
    class Complete(file: FileInfo) : FileState(file)

    /** The upload threw; a retry queues [waiting] again. */
    class Failed(internal val waiting: Waiting) : FileState(waiting.file)

    /** Its type is not accepted, so it is never uploaded. */
    class Invalid(file: FileInfo) : FileState(file)
}
