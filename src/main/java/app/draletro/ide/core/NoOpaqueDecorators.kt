/*
 * Decorator predicate that returns false for every decorator, so none counts as opaque.
 */
package app.draletro.ide.core

internal object NoOpaqueDecorators : (PythonScanner.Decorator) -> Boolean {

    override fun invoke(it: PythonScanner.Decorator): Boolean = false
}
