// Stand-in for the IntelliJ Platform (not the real one): ConsoleView and ConsoleViewContentType.
package com.intellij.execution.ui

import com.intellij.openapi.Disposable
import javax.swing.JComponent

/**
 * Private here, so only these three types exist; IntelliJ's constructor is public.
 */
class ConsoleViewContentType private constructor(val name: String) {
    override fun toString() = name

    companion object {
        @JvmField
        val NORMAL_OUTPUT = ConsoleViewContentType("NORMAL_OUTPUT")
        @JvmField
        val ERROR_OUTPUT = ConsoleViewContentType("ERROR_OUTPUT")
        @JvmField
        val SYSTEM_OUTPUT = ConsoleViewContentType("SYSTEM_OUTPUT")
    }
}

interface ConsoleView : Disposable {
    fun print(text: String, contentType: ConsoleViewContentType)
    fun clear()
    fun scrollTo(offset: Int)
    val component: JComponent
}
