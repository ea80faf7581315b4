/*
 * Models a value read from source without running it: literals, words, calls, functions and
 * unknowns; arrays and objects also carry an open flag and a source offset range.
 */
package app.draletro.ide.core

/** A statically-read value. */
sealed class JsValue {
    data class Str(val value: String) : JsValue()
    data class Num(val text: String) : JsValue()
    data class Word(val text: String) : JsValue()
    class Arr(
        val items: List<JsValue>,
        val open: Boolean,
        val from: Int,
        val to: Int,
    ) : JsValue()

    class Obj(
        val entries: List<ObjectEntry>,
        val open: Boolean,
        val from: Int,
        val to: Int,
    ) : JsValue()

    class Call(val callee: String, val args: List<JsValue>) : JsValue()
    object Fn : JsValue()
    object Unknown : JsValue()
}
