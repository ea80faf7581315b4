package app.draletro.ide.core

// При равном результате основного компаратора INSERT идёт ДО остальных правок
// (сортировка по kind по возрастанию).
class AnnotationWriterApplyInlinedThenByClosure(private val inner: Comparator<AnnotationWriter.LineEdit>) : Comparator<AnnotationWriter.LineEdit> {
    override fun compare(a: AnnotationWriter.LineEdit, b: AnnotationWriter.LineEdit): Int {
        // The kind check is reached only on ties from the inner comparator. INSERT maps to 0 and
        // every other kind to 1, so INSERT comes first among them.
        val primary = inner.compare(a, b)
        if (primary != 0) return primary
        val aKind = if (a.kind == AnnotationWriter.Kind.INSERT) 0 else 1
        val bKind = if (b.kind == AnnotationWriter.Kind.INSERT) 0 else 1
        return aKind.compareTo(bKind)
    }
}
