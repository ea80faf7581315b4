package app.draletro.ide.core

/** True when [decorator] is one of the opaque decorators, compared by identity. */
internal class OneOfOpaqueDecorators(
    private val opaque: List<PythonScanner.Decorator>,
) : (PythonScanner.Decorator) -> Boolean {

    override fun invoke(decorator: PythonScanner.Decorator): Boolean =
        opaque.any { it === decorator }
}
