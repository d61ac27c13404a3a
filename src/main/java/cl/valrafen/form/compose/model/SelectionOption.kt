/*
 * Pairs a value of any type with a String label; as a data class, two instances are equal only
 * when both fields match.
 */
package cl.valrafen.form.compose.model

data class SelectionOption<T>(
    val value: T,
    val label: String
)
