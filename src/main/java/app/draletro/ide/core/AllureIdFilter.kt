package app.draletro.ide.core

internal object AllureIdFilter : (PythonScanner.Decorator) -> Boolean {

    override fun invoke(it: PythonScanner.Decorator): Boolean = false
}
