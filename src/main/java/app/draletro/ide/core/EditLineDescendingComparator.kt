package app.draletro.ide.core

class EditLineDescendingComparator : Comparator<AnnotationWriter.LineEdit> {
    /**
     * Line descending: b is compared with a, so an edit on line 9 sorts before one on line 3.
     */
    override fun compare(a: AnnotationWriter.LineEdit, b: AnnotationWriter.LineEdit): Int =
        b.line.compareTo(a.line)
}
