package cl.valrafen.form.compose.field

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cl.valrafen.form.field.file.FileFormField
import cl.valrafen.form.field.file.FileState
import cl.valrafen.form.field.file.RetryableFileFormField

// The actions of the upload prompt and of each file row, and the icons that tell what a click does.

// The launcher builds the picker's intent itself and ignores its input.
internal fun launchFilePicker(fileLauncher: ManagedActivityResultLauncher<String, Uri?>) = fileLauncher.launch("")

internal fun removeFile(field: FileFormField<*>, fileState: FileState) = field.removeFile(fileState)

internal fun cancelFile(field: FileFormField<*>, fileState: FileState.Waiting) = field.removeFile(fileState)

internal fun dismissFailedFile(field: FileFormField<*>, fileState: FileState.Failed) = field.removeFile(fileState)

internal fun retryFile(field: RetryableFileFormField, fileState: FileState.Failed) = field.retryFile(fileState)

// A finished file is removed in the accent color, a rejected one in the error color.
@Composable
internal fun ActionIcon(fileState: FileState, accentColor: Color, errorColor: Color) =
    Icon(Icons.Filled.Delete, "Remove file", tint = if (fileState is FileState.Invalid) errorColor else accentColor)

@Composable
internal fun FileWaitingIcon() = Icon(Icons.Filled.Cancel, "Cancel upload")

@Composable
internal fun FailedIcon(errorColor: Color) = Icon(Icons.Filled.Close, "Dismiss failed upload", tint = errorColor)

@Composable
internal fun RetryIcon(errorColor: Color) = Icon(Icons.Filled.Refresh, "Retry upload", tint = errorColor)
