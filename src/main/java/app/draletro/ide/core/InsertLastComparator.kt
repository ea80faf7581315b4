package app.draletro.ide.core

// При равном результате основного компаратора INSERT идёт ПОСЛЕ остальных правок,
// чтобы замена и удаление попали в исходную строку.
class InsertLastComparator(private val inner: Comparator<AnnotationWriter.LineEdit>) : Comparator<AnnotationWriter.LineEdit> {
    override fun compare(a: AnnotationWriter.LineEdit, b: AnnotationWriter.LineEdit): Int {
        // The kind check is reached only on ties from the inner comparator. INSERT maps to 1 and
        // every other kind to 0, so INSERT comes last among them.
        val primary = inner.compare(a, b)
        if (primary != 0) return primary
        val aKind = if (a.kind == AnnotationWriter.Kind.INSERT) 1 else 0
        val bKind = if (b.kind == AnnotationWriter.Kind.INSERT) 1 else 0
        return aKind.compareTo(bKind)
    }
}
