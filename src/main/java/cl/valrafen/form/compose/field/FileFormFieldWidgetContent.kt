/*
 * Renders the body of a file-upload form field: a tappable prompt that opens a file picker,
 * followed by one row per entry in the observed file list. Each row shows the file's name,
 * extension and size, plus a control chosen by the file's upload state. Because filesState.value
 * is read during composition, any change to that State recomposes the prompt and the rows.
 * Removing, cancelling, dismissing and retrying are each handed to a helper that receives the
 * field and the row's FileState, and the launcher given here is passed to launchFilePicker.
 */
package cl.valrafen.form.compose.field

import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cl.valrafen.bytes.HumanReadableBytes
import cl.valrafen.compose.units.rdp
import cl.valrafen.form.compose.R
import cl.valrafen.form.field.file.FileFormField
import cl.valrafen.form.field.file.FileState
import cl.valrafen.form.field.file.RetryableFileFormField

/**
 * Colors come from the caller rather than the theme. A null uploadInstructionTitle falls back to
 * the form_file_upload_title string, and a null uploadInstructionContent drops the second prompt
 * line entirely.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
internal fun FileFormFieldWidgetContent(
    field: FileFormField<*>,
    filesState: State<List<FileState>>,
    fileLauncher: ManagedActivityResultLauncher<String, Uri?>,
    accentColor: Color,
    uploadInstructionTitle: String?,
    uploadInstructionContent: String?,
    contentColor: Color,
    errorColor: Color,
    contentVariantColor: Color
) {

    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The upload prompt is hidden once the maximum number of files is reached
        if (field.fileCountRequired == null || filesState.value.size < field.fileCountRequired.last) {
            // With no fileCountRequired the prompt always shows. With a range of 1..3, it shows
            // while there are 0 to 2 files and disappears at 3, because only the upper bound is
            // compared.
            Row(
                modifier = Modifier
                    .clickable { launchFilePicker(fileLauncher) }
                    .padding(TextFieldDefaults.textFieldWithoutLabelPadding()),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_file_upload),
                    contentDescription = "File upload icon",
                    tint = accentColor
                )
                // The gap uses the end padding of the text-field padding, resolved with the
                // current layout direction. This keeps the icon-to-text spacing consistent with
                // the rows below in both left-to-right and right-to-left layouts.
                Spacer(Modifier.width(TextFieldDefaults.textFieldWithoutLabelPadding().calculateEndPadding(
                    LocalLayoutDirection.current)))
                // Weight 1f lets the text column take all width left after the icon, so long
                // instructions wrap instead of pushing past the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(0.25.rdp)
                ) {
                    Text(
                        uploadInstructionTitle ?: stringResource(R.string.form_file_upload_title),
                        color = accentColor,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    uploadInstructionContent?.let {
                        Text(it)
                    }
                }
            }
        }
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // The top divider appears only when files exist. Each row draws its own divider after
            // it, so every file ends up framed above and below.
            if (filesState.value.isNotEmpty()) {
                Box(
                    modifier = Modifier
                        .height(1.dp)
                        .fillMaxWidth()
                        .background(contentColor)
                )
            }
            filesState.value.forEach { fileState ->
                Row(
                    modifier = Modifier.padding(TextFieldDefaults.textFieldWithoutLabelPadding()),
                    horizontalArrangement = Arrangement.spacedBy(TextFieldDefaults.textFieldWithoutLabelPadding().calculateEndPadding(LocalLayoutDirection.current)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        modifier = Modifier.weight(1f)
                    ) {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(0.5.rdp)
                        ) {
                            // The name turns errorColor for Failed and Invalid files, matching the
                            // error-tinted controls those states get on the right.
                            Text(
                                fileState.file.name, 
                                color = if (fileState is FileState.Failed || fileState is FileState.Invalid) errorColor else contentColor,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // An unknown MIME type yields null, which becomes an empty string, so
                            // the metadata line then shows only the formatted size.
                            val extension = MimeTypeMap.getSingleton()
                                .getExtensionFromMimeType(fileState.file.mimeType) ?: ""
                            Text(
                                stringResource(R.string.form_file_upload_file_metadata, extension, HumanReadableBytes.si(fileState.file.size)),
                                color = contentVariantColor,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                    Row(
                        verticalAlignment = Alignment.Top
                    ) {
                        // Complete and Invalid files get a remove button, and Waiting files a
                        // cancel button. Progress files show a spinner with no action, and Failed
                        // files get dismiss plus an optional retry. Any other FileState subtype
                        // renders an empty slot.
                        if (fileState is FileState.Complete || fileState is FileState.Invalid) {
                            IconButton(
                                onClick = { removeFile(field, fileState) }
                            ) {
                                ActionIcon(fileState, accentColor, errorColor)
                            }
                        } else if (fileState is FileState.Waiting) {
                            IconButton(
                                onClick = { cancelFile(field, fileState) }
                            ) {
                                FileWaitingIcon()
                            }
                        } else if (fileState is FileState.Progress) {
                            // The determinate indicator fills in proportion to a value in 0..1. A
                            // progress of 0.5 draws half the circle, and values outside that range
                            // are not clamped here.
                            CircularProgressIndicator(
                                progress = fileState.progress.toFloat(),
                                modifier = Modifier
                                    .size(24.dp)
                            )
                        } else if (fileState is FileState.Failed) {
                            IconButton(
                                onClick = { dismissFailedFile(field, fileState) }
                            ) {
                                FailedIcon(errorColor)
                            }
                            // The type check smart-casts field, so retryFile receives it as a
                            // RetryableFileFormField. Fields without retry support only offer
                            // dismissal.
                            if (field is RetryableFileFormField) {
                                IconButton(
                                    onClick = { retryFile(field, fileState) }
                                ) {
                                    RetryIcon(errorColor)
                                }
                            }
                        }
                    }
                }
                // This divider closes every row, including the last, so the list always ends with
                // a line.
                Box(
                    modifier = Modifier
                        .height(1.dp)
                        .fillMaxWidth()
                        .background(contentColor)
                )
            }
        }
    }

}
