/*
 * Shows a picker box for a FileFormField and adds each document the user picks to the field. The
 * field's live file list is collected as Compose state, and an activity-result launcher opens the
 * system document picker with the field's MIME filter. A picked Uri goes back into the field
 * through the ContentResolver. The box styling switches to the error colour when FormFieldWrapper
 * reports an error, and the content lambda receives the state, the launcher and the colours.
 */
package cl.valrafen.form.compose.field

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cl.valrafen.compose.units.rdp
import cl.valrafen.form.field.file.FileFormField
import cl.valrafen.form.field.file.FileInfo
import java.util.ArrayList

/**
 * Renders a simple widget for the [FileFormField].
 *
 * Optionally supports styling via the defaulted parameters.
 */
@Composable
fun <T : FileInfo> FileFormFieldWidget(
    field: FileFormField<T>,
    modifier: Modifier = Modifier,
    uploadInstructionTitle: String? = null,
    uploadInstructionContent: String? = null,
    backgroundColor: Color = MaterialTheme.colorScheme.surface,
    contentColor: Color = MaterialTheme.colorScheme.onSurface,
    contentVariantColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    accentColor: Color = MaterialTheme.colorScheme.primary,
    errorColor: Color = MaterialTheme.colorScheme.error,
    border: BorderStroke? = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface),
    shape: Shape = RoundedCornerShape(1.rdp),
) {
    // Starts as an empty list until liveState emits, so the content can render before the field
    // publishes files.
    val files = field.liveState.collectAsState(emptyList())
    val context = LocalContext.current
    // The launcher is remembered across recompositions, so the same contract and result callback
    // stay registered for this composition.
    val fileLauncher = rememberLauncherForActivityResult(
        object : ActivityResultContract<String, Uri?>() {
            // The String input and the context are ignored, so the intent depends only on the
            // field's MIME types and the upper bound of fileCountRequired, or Int.MAX_VALUE when
            // that is null.
            override fun createIntent(context: Context, input: String): Intent =
                getFileIntent(field.acceptableMimeTypes, field.fileCountRequired?.last ?: Int.MAX_VALUE)

            // Returning null means the picker activity is always started, with no shortcut result.
            override fun getSynchronousResult(
                context: Context,
                input: String
            ): ActivityResultContract.SynchronousResult<Uri?>? = null

            // Only RESULT_OK yields a Uri, taken from intent.data; a cancel or a missing intent
            // gives null, which onResult skips without calling addFile.
            override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
                if (resultCode == Activity.RESULT_OK) {
                    intent?.data
                }
                else {
                    null
                }
        },
        onResult = { uri: Uri? ->
            uri?.let { field.addFile(it, context.contentResolver) }
        }
    )
    // The error flag from the wrapper picks the border: with an error, the stroke keeps its width
    // but is painted in errorColor; a null border draws no border in either case.
    FormFieldWrapper(field, modifier) { error ->
        Box(
            modifier = Modifier
                .clip(shape)
                .background(backgroundColor)
                .then(
                    if (border != null && error) Modifier.border(
                        border.copy(
                            brush = SolidColor(errorColor)
                        ), shape
                    )
                    else if (border != null) Modifier.border(border, shape)
                    else Modifier
                )
                .defaultMinSize(TextFieldDefaults.MinWidth, TextFieldDefaults.MinHeight)
                .then(modifier)
        ) {
            // Children that read LocalContentColor default to contentColor, so text and icons
            // match the box without being passed the colour.
            CompositionLocalProvider(LocalContentColor provides contentColor) {
                FileFormFieldWidgetContent(
                    field = field,
                    filesState = files,
                    fileLauncher = fileLauncher,
                    uploadInstructionTitle = uploadInstructionTitle,
                    uploadInstructionContent = uploadInstructionContent,
                    accentColor = accentColor,
                    contentColor = contentColor,
                    errorColor = errorColor,
                    contentVariantColor = contentVariantColor
                )
            }
        }
    }
}

private fun getFileIntent(acceptableMimeTypes:  List<String>?, maximumFiles: Int): Intent {
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
    if (acceptableMimeTypes != null) {
        if (acceptableMimeTypes.size == 1) {
            intent.type = acceptableMimeTypes[0]
        } else {
            intent.type = "*/*"
            intent.putStringArrayListExtra(Intent.EXTRA_MIME_TYPES, ArrayList(acceptableMimeTypes))
        }
    }
    // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams, which
    // addFile reads through the ContentResolver.
    intent.addCategory(Intent.CATEGORY_OPENABLE)
    return intent
}
