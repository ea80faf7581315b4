/*
 * Turns a scanned class into its name prefixed with a double colon.
 */
package app.draletro.ide.core

internal object FqcnSegment : (PythonScanner.Klass) -> CharSequence {

    override fun invoke(it: PythonScanner.Klass): CharSequence = "::${it.name}"
}
