package app.draletro.ide.core

/** Source order by the line the declaration starts on. */
internal class DeclarationLineComparator : Comparator<TestScanner.ScannedTest> {

    override fun compare(a: TestScanner.ScannedTest, b: TestScanner.ScannedTest): Int =
        compareValues(a.declarationLine, b.declarationLine)
}
