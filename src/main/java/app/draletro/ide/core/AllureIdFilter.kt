package app.draletro.ide.core

private object AllureIdFilter : (PythonScanner.Decorator) -> Boolean {

    override fun invoke(it: PythonScanner.Decorator): Boolean = false
}
