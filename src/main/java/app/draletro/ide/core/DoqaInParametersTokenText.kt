package app.draletro.ide.core

internal object DoqaInParametersTokenText : (PythonLexer.Token) -> CharSequence {

    override fun invoke(it: PythonLexer.Token): CharSequence = it.text
}
