package app.draletro.ide.core

private object DoqaInParametersTokenText : (PythonLexer.Token) -> CharSequence {

    override fun invoke(it: PythonLexer.Token): CharSequence = it.text
}
