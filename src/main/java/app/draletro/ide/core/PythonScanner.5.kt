package app.draletro.ide.core

import app.draletro.ide.core.TestScanner.Markers
import app.draletro.ide.core.TestScanner.ScannedTest

/**
 * The Python half of TestScanner: finds pytest tests and reads their doqa and allure markers from
 * decorators, class attributes and module-level assignments.
 */
object PythonScanner {
    private enum class Reach {
        FULL,
        LOST,
        UNKNOWN,
    }

    private class Scan(
        private val context: Context,
        private val moduleAssignments: LinkedHashMap<String, List<PythonLexer.Token>>,
    ) {
        fun test(def: Def, chain: List<Klass>, siblings: List<Def>): ScannedTest {
            val path = context.filePath
            // Without a module name, "pkg/test_a.py" gives "test_a"; with no path either, the fqcn
            // begins with just the chain.
            val module = context.moduleName ?: (path?.substringAfterLast('/')?.removeSuffix(".py") ?: "")
            val fqcn = module + chain.joinToString("", transform = PythonScannerScanTestFqcnClosure)
            val owner = chain.lastOrNull()
            // Marks and pytestmark assignments are collected from every class in the MRO of the chain.
            val classes = chain.flatMap { mro(it).first }.distinct()
            val marks = def.decorators + classes.flatMap { it.decorators }
            val pytestmarks = listOfNotNull(moduleAssignments["pytestmark"]) +
                classes.mapNotNull { it.assignments["pytestmark"] }
            val parametrized = marks.any { qualified(it) == "pytest.mark.parametrize" } ||
                pytestmarks.any { value -> value.any { it.isName("parametrize") } }
            var markers = functionMarkers(def)
            if (ambiguousDefinition(def, siblings)) {
                // The pair overwrites any blocker set from the decorators, so
                // CONDITIONAL_DEFINITION takes precedence over OPAQUE_DECORATOR.
                markers = markers.copy(idUnavailable = true, blocker = Blocker.CONDITIONAL_DEFINITION)
            }
            // When there are decorators, the first one's line is used; the def line is used only
            // when there are none.
            val selectableLine = def.decorators.firstOrNull()?.first?.line ?: def.line
            val paramIdBlocker = if (doqaInParameters(def, classes, marks, pytestmarks))
                Blocker.PARAM_ID_IN_NAME else null
            return ScannedTest(
                name = def.name,
                fqcn = fqcn,
                line = def.line,
                selectableLine = selectableLine,
                indent = def.indent,
                framework = Framework.PYTEST,
                unittestTestCase = false,
                parametrized = parametrized,
                methodName = def.name,
                paramIdBlocker = paramIdBlocker,
                rootdirBlocker = context.rootdirBlocker,
                functionMarkers = markers,
                classMarkers = owner?.let { classMarkers(it) } ?: Markers(),
            )
        }

        // A conditional definition is ambiguous when an earlier sibling with the same name has a
        // different shape (decorators and parameters).
        fun ambiguousDefinition(def: Def, siblings: List<Def>): Boolean =
            def.conditional && run {
                val shape = shape(def)
                // Only earlier siblings are compared, so the first definition of a name is not
                // marked ambiguous by one that comes later.
                siblings.any { it !== def && it.name == def.name && it.line < def.line && shape(it) != shape }
            }

        /**
         * Decorators are joined with newlines and the params follow after one more newline, so a
         * decorator change and a parameter change can't produce the same string.
         */
        fun shape(def: Def): String = def.decorators.joinToString("\n", transform = PythonScannerScanShapeClosure) +
            "\n" + def.params.joinToString(",")

        // Reads @doqa.id, @doqa.case_ids and the allure id from the decorators whose effect still
        // reaches the function; an id behind a non-transparent decorator is marked unavailable.
        fun functionMarkers(def: Def): Markers {
            val all = def.decorators
            var markers = Markers()
            // Only the first doqa.id that still reaches the function counts; any later duplicate
            // is ignored. A non-literal argument still sets idUnavailable.
            all.indices.firstOrNull { isCall(all[it], "doqa.id") && reach(all, it) != Reach.LOST }?.let { index ->
                val annotation = all[index]
                val value = argument(annotation, 0, "value")?.let { literal(it) }
                val unknowable = reach(all, index) == Reach.UNKNOWN
                markers = markers.copy(
                    doqaId = (value as? Lit.Str)?.value,
                    idUnavailable = unknowable || value !is Lit.Str,
                    idSpan = span(annotation),
                    blocker = if (unknowable) Blocker.OPAQUE_DECORATOR else null,
                )
            }
            all.indices.firstOrNull { isCall(all[it], "doqa.case_ids") && reach(all, it) != Reach.LOST }?.let { index ->
                markers = markers.copy(caseIds = caseIds(all[index]), caseSpan = span(all[index]))
            }
            // Walked bottom-up, so the decorator nearest the def is looked at first, and
            // decorators whose effect is LOST are dropped before any allure id is read.
            val reachable = (all.indices.reversed()).filter { reach(all, it) != Reach.LOST }
            val opaque = reachable.filter { reach(all, it) == Reach.UNKNOWN }.map { all[it] }
            when (val found = allureId(reachable.map { all[it] }, PythonScannerScanFunctionMarkersAllureClosure2(opaque))) {
                is Found.Value -> markers = markers.copy(allureId = found.text)
                is Found.Unknown -> markers = markers.copy(allureUnavailable = true, allureReason = found.reason)
            }
            return markers
        }

        fun reach(decorators: List<Decorator>, index: Int): Reach =
            // LOST when a staticmethod/classmethod sits below the decorator; FULL when every decorator
            // above it is transparent; otherwise UNKNOWN.
            if (decorators.subList(index + 1, decorators.size).any { qualified(it) == "staticmethod" || qualified(it) == "classmethod" }) Reach.LOST
            else if (decorators.subList(0, index).all { isTransparent(it) }) Reach.FULL else Reach.UNKNOWN
    }
}
