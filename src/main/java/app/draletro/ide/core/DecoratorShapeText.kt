package app.draletro.ide.core

internal object DecoratorShapeText : (PythonScanner.Decorator) -> CharSequence {

    override fun invoke(it: PythonScanner.Decorator): CharSequence = it.text
}
