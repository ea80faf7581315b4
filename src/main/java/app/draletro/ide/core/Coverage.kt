/*
 * Builds a test's coverage status from what its source shows, then turns that status into display
 * lines. local runs the scanned test through Attribution and wraps the result in a TestStatus.
 * caseLines reads that status, and so does describe, which joins the lines. unresolvedReason
 * explains a key that only the adapter can compute.
 */
package app.draletro.ide.core

object Coverage {

    const val CASE_IDS_UNKNOWN =
        "Не все ID кейсов видны в исходнике: часть задана не литералом или вызовом doqa.metadata в условии, хуке или функции"

    fun local(test: TestScanner.ScannedTest): TestStatus {
        // Fields are passed in the order the Attribution.Input constructor takes them, so
        // reordering that constructor means updating this call.
        val resolved = Attribution.resolve(
            Attribution.Input(
                test.framework, test.fqcn, test.methodName, "", test.displayName, test.parameterized,
                test.effectiveDoqaId, test.effectiveAllureId, test.explicitIdBlocker,
                test.titleBlocker, test.allureIdBlocker, test.hashBlocker, test.hashParts,
            )
        )
        // Jest keys are never treated as dynamic
        return TestStatus(
            resolved.externalId, resolved.source, test.framework,
            resolved.blocker, resolved.dynamic && test.framework != Framework.JEST,
            test.effectiveCaseIds, test.method.caseIdsUnknown,
        )
    }

    fun unresolvedReason(status: TestStatus): String {
        // With no blocker the suffix is empty and the message ends after the base sentence;
        // otherwise the blocker's reason follows a colon.
        val suffix = status.blocker?.let { ": ${it.reason}" } ?: ""
        return "Id этого теста вычисляет адаптер$suffix"
    }

    fun describe(status: TestStatus, caseIdsMarker: String): String =
        caseLines(status, caseIdsMarker).joinToString("\n")

    /**
     * Gives one case-ID line, or two when annotated IDs differ from linked ones, then the
     * unknown-IDs warning, then at most one line on why links can't be checked.
     */
    fun caseLines(status: TestStatus, caseIdsMarker: String): List<String> {
        val linked = status.linkedCaseIds
        val annotated = status.annotatedCaseIds
        val lines = mutableListOf<String>()
        if (linked.isNotEmpty()) {
            lines.add("ID связанных кейсов в DoQA: " + ids(linked))
            // IDs are compared as sets, so [2, 1, 1] against [1, 2] adds no extra line.
            if (annotated.isNotEmpty() && annotated.toSet() != linked.toSet()) {
                lines.add("В " + caseIdsMarker + ": " + ids(annotated))
            }
        } else if (annotated.isNotEmpty() && status.catalogChecked) {
            lines.add(
                "ID кейсов в " + caseIdsMarker + ": " + ids(annotated) +
                    " (в DoQA ещё не привязаны, привяжутся при следующем прогоне)"
            )
        } else if (annotated.isNotEmpty()) {
            lines.add("ID кейсов в " + caseIdsMarker + ": " + ids(annotated))
        } else if (status.catalogChecked) {
            lines.add("Связанных кейсов в DoQA нет")
        } else if (!status.caseIdsUnknown) {
            lines.add("В " + caseIdsMarker + " кейсов нет")
        }
        if (status.caseIdsUnknown) {
            lines.add(CASE_IDS_UNKNOWN)
        }
        // UNRESOLVED comes before dynamic, then a missing catalog entry; the unchecked-catalog
        // note appears only when none of these apply.
        if (status.source == Attribution.Source.UNRESOLVED) {
            lines.add("Ключ автотеста вычислит адаптер при запуске, поэтому связи в DoQA не проверить")
        } else if (status.dynamic) {
            lines.add("Ключ с плейсхолдером: у каждого набора параметров свой автотест, связи в DoQA не проверить")
        } else if (status.missingInCatalog) {
            lines.add("Автотеста ещё нет в каталоге DoQA: он появится после первого прогона")
        } else if (!status.catalogChecked) {
            lines.add("Каталог DoQA ещё не проверен: связи в DoQA неизвестны")
        }
        return lines
    }

    private fun ids(ids: List<Long>): String = ids.joinToString(", ")
}
