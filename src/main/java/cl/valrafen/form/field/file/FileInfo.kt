package cl.valrafen.form.field.file

/**
 * What a row shows of a file. A field's upload returns its own subclass, holding where it stored the
 * file.
 */
open class FileInfo(
    val name: String,
    val mimeType: String?,
    val size: Long
)
