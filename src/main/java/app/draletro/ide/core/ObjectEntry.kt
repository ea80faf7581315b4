/*
 * One object key and value, with the entry's and the value's source ranges; certain can change
 * later.
 */
package app.draletro.ide.core

class ObjectEntry(
    val key: String,
    val value: JsValue,
    /** Whether this entry is certainly present. */
    var certain: Boolean,
    val from: Int,
    val to: Int,
    /** The value's source range. */
    val valueFrom: Int,
    val valueTo: Int,
)
