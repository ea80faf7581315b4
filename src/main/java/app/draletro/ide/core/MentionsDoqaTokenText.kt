package app.draletro.ide.core

internal object MentionsDoqaTokenText : (PythonLexer.Token) -> CharSequence {

    override fun invoke(it: PythonLexer.Token): CharSequence = it.text
}
