// Stand-in for the IntelliJ Platform (not the real one): ThrowableComputable, TextRange, Disposer.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

fun interface ThrowableComputable<T, E : Throwable> {
    fun compute(): T
}

open class TextRange(val startOffset: Int, val endOffset: Int) {
    /**
     * Prints "(,)" with no offsets, unlike the platform's TextRange, whose toString shows the
     * start and end offsets in parentheses.
     */
    override fun toString() = "(,)"
}

/** A real parent-child disposal tree: disposing a parent disposes its children first. */
class Disposer {
    companion object {
        private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
        private val disposed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

        @JvmStatic
        fun register(parent: Disposable, child: Disposable) = synchronized(children) {
            children.getOrPut(parent) { ArrayList() }.add(child)
            Unit
        }

        @JvmStatic
        fun dispose(disposable: Disposable) {
            val kids = synchronized(children) {
                if (!disposed.add(disposable)) return
                children.remove(disposable).orEmpty()
            }
            kids.asReversed().forEach { dispose(it) }
            disposable.dispose()
        }

        @JvmStatic
        fun isDisposed(disposable: Disposable): Boolean = synchronized(children) { disposable in disposed }
    }
}
