package cl.valrafen.form.compose.field

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cl.valrafen.form.compose.FormFieldLockup
import cl.valrafen.form.compose.LocalFormConfig
import cl.valrafen.form.field.file.FileFormField

/**
 * Frames a field's content with its title, description and optional marker, and draws the field's
 * error message under the content the way [LocalFormConfig] says. The content is told whether there
 * is an error.
 */
@Composable
internal fun FormFieldWrapper(
    field: FileFormField<*>,
    modifier: Modifier,
    content: @Composable (error: Boolean) -> Unit
) {
    val errorMessage by field.errorMessage.collectAsState(null)
    Box(modifier) {
        FormFieldLockup(field.title, field.description, field.optional) {
            content(errorMessage != null)
            errorMessage?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LocalFormConfig.current.errorMessage(this, it)
                }
            }
        }
    }
}
