package app.draletro.ide.core

object PythonScanner {
    // Qualified callee names of class decorators that give a class a generated constructor.
    private val INIT_DECORATORS: Set<String>

    // Qualified names of base classes that mark a unittest-style test class.
    private val UNITTEST_BASES: Set<String>

    private class Arg(val keyword: String?, val tokens: List<PythonLexer.Token>)

    internal class Scan(
        private val context: Context,
        private val moduleBindings: LinkedHashMap<String, Any>,
        private val classes: List<Klass>,
    ) {
        // The chain of enclosing test classes ending in `klass`, or null when `klass` is not
        // a collected test class.
        fun collectedChain(klass: Klass): List<Klass>? {
            val owner = klass.owner
            val ownerChain = if (owner == null) {
                emptyList()
            } else {
                // Classes nested inside a unittest-style class are never collected, and neither is
                // anything below them.
                if (isUnittest(owner)) return null
                collectedChain(owner) ?: return null
            }
            val bindings = owner?.bindings ?: moduleBindings
            // A later binding of the same name shadows this class.
            if (bindings[klass.name] !== klass) return null
            val testAttr = literalBool(classAttribute(klass, "__test__"))
            if (testAttr == false) return null
            if (!isUnittest(klass)) {
                // An explicit `__test__ = True` collects the class even when its name fails the
                // test-class rule, and `False` at line 32 always excludes it.
                if (!context.rules.isTestClassName(klass.name) && testAttr != true) return null
                if (isAbstract(klass) || hasConstructor(klass)) return null
            }
            return ownerChain + klass
        }

        fun isPlainFunction(def: Def): Boolean = def.decorators.none { decorator ->
            val name = decorator.callee?.let(::qualify) ?: return@none false
            name == "property" ||
                name.endsWith(".cached_property") ||
                name == "cached_property" ||
                name == "fixture" ||
                name.endsWith(".fixture")
        }

        // Resolves a single-name base to the closest class defined earlier in this file,
        // in the same scope or at module level.
        fun localClass(base: List<PythonLexer.Token>, from: Klass): Klass? {
            val name = base.singleOrNull()?.takeIf { it.kind == PythonLexer.Kind.NAME }?.text
                ?: return null
            return classes.lastOrNull {
                // lastOrNull picks the nearest earlier definition when the name was redefined.
                it.name == name && it.line < from.line && (it.owner == from.owner || it.owner == null)
            }
        }

        // Local classes in resolution order, and whether every base could be resolved.
        fun mro(klass: Klass, seen: MutableSet<Klass> = LinkedHashSet()): Pair<List<Klass>, Boolean> {
            // A class already on the path means a cycle; that branch adds nothing and marks the
            // result incomplete.
            if (!seen.add(klass)) return emptyList<Klass>() to false
            val result = mutableListOf(klass)
            var complete = true
            for (base in klass.bases) {
                val local = localClass(base, klass)
                if (local == null) {
                    // A bare `object` base has nothing to resolve, so it does not make the result
                    // incomplete.
                    if (base.size == 1 && base[0].isName("object")) continue
                    complete = false
                    continue
                }
                val (inherited, known) = mro(local, seen)
                // Depth-first order where only the first occurrence is kept. This is not C3
                // linearization.
                inherited.filter { it !in result }.forEach { result.add(it) }
                complete = complete && known
            }
            return result to complete
        }

        fun classAttribute(klass: Klass, name: String): List<PythonLexer.Token>? =
            mro(klass).first.firstNotNullOfOrNull { it.assignments[name] }

        fun isUnittest(klass: Klass, seen: MutableSet<Klass> = LinkedHashSet()): Boolean {
            // Guards against cycles between local classes.
            if (!seen.add(klass)) return false
            return klass.bases.any { base ->
                val dotted = dotted(base) ?: return@any false
                val qualified = qualify(dotted)
                qualified in UNITTEST_BASES ||
                    dotted.substringAfterLast('.').endsWith("TestCase") ||
                    (localClass(base, klass)?.let { isUnittest(it, seen) } ?: false)
            }
        }

        fun hasConstructor(klass: Klass): Boolean = mro(klass).first.any { c ->
            c.defs.any { it.name == "__init__" || it.name == "__new__" } ||
                c.decorators.any { d -> d.callee?.let(::qualify) in INIT_DECORATORS }
        }

        // True when the class is an ABC and some abstract method is not overridden earlier
        // in its resolution order.
        fun isAbstract(klass: Klass): Boolean {
            val order = mro(klass).first
            val abc = order.any { c ->
                c.bases.any { base -> dotted(base)?.let(::qualify) in setOf("abc.ABC") } ||
                    c.keywords.any {
                        it.keyword == "metaclass" && dotted(it.tokens)?.let(::qualify) == "abc.ABCMeta"
                    }
            }
            if (!abc) return false
            val concrete = mutableSetOf<String>()
            for (c in order) {
                for (def in c.defs) {
                    val abstract = def.decorators.any { d ->
                        d.callee?.let(::qualify) == "abc.abstractmethod"
                    }
                    // Order runs from the class itself toward its bases, so a subclass def
                    // recorded first overrides a later abstract one. If Child defines run and Base
                    // marks run abstract, Child is concrete.
                    if (abstract && def.name !in concrete) return true
                    concrete.add(def.name)
                }
            }
            return false
        }
    }
}
