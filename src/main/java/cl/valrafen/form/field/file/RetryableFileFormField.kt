package cl.valrafen.form.field.file

/**
 * Marks a [FileFormField] whose failed uploads may be retried: the widget then offers a retry button.
 * FileFormField already implements [retryFile].
 */
interface RetryableFileFormField {
    fun retryFile(fileState: FileState.Failed)
}
