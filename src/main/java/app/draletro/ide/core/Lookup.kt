package app.draletro.ide.core

/** Result of a key lookup on an [JsValue.Obj]. */
sealed class Lookup {
    /** A key with this name is present. */
    class Present(val entry: ObjectEntry) : Lookup()
    /** No key with this name is present. */
    object Absent : Lookup()
    /** The key may or may not be present. */
    object Unknown : Lookup()
}
