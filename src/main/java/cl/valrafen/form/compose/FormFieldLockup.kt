/*
 * Lays out one form field as a vertical stack with 0.5.rdp gaps and start alignment: a bold title
 * row, then a smaller description, then the caller's field content. The title and description
 * appear only when non-null, and an "(optional)" label follows the title only when optional is
 * true.
 */
package cl.valrafen.form.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import cl.valrafen.compose.units.rdp

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FormFieldLockup(
    title: String?,
    description: String? = null,
    optional: Boolean = false,
    content: @Composable () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(0.5.rdp),
        horizontalAlignment = Alignment.Start
    ) {
        // A null title skips this whole row, so optional has no visible effect without a title.
        title?.let {
            // FlowRow with no item limit lets the "(optional)" label wrap below a long title
            // instead of being squeezed.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(.5.rdp),
                verticalArrangement = Arrangement.Top,
                maxItemsInEachRow = Int.MAX_VALUE
            ) {
                Text(it, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                if (optional) {
                    Text("(optional)", style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        description?.let {
            Text(it, style = MaterialTheme.typography.bodySmall)
        }

        // Content always renders last, even when both title and description are null.
        content()
    }
}
