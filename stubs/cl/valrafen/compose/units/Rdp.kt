// Stand-in for the maker's units library, which is not served: only the members this library calls.
package cl.valrafen.compose.units

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A layout unit: 1 rdp is one step of the 8 dp grid. */
val Double.rdp: Dp get() = (this * 8).dp

val Int.rdp: Dp get() = (this * 8).dp
