/*
 * Supplies form-wide rendering settings through a composition local, so nested form composables
 * can read them without extra parameters.
 */
package cl.valrafen.form.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The default error renderer draws a filled error icon without a content description, then the
 * message text, inside the caller's row.
 */
data class FormConfig(
    val errorMessage: @Composable (RowScope.(String) -> Unit) = { text ->
        Icon(Icons.Filled.Error, null)
        Text(text)
    }
)

/**
 * Being static, changing the provided value recomposes the whole providing subtree.
 */
val LocalFormConfig = staticCompositionLocalOf { FormConfig() }
