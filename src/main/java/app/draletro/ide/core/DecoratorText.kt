/*
 * Maps a PythonScanner.Decorator to its text as a reusable function value.
 */
package app.draletro.ide.core

internal object DecoratorText : (PythonScanner.Decorator) -> CharSequence {

    override fun invoke(it: PythonScanner.Decorator): CharSequence = it.text
}
