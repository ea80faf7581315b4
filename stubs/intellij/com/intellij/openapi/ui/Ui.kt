// Stand-in for the IntelliJ Platform (not the real one): Messages (answers queued by the host's 'answer' command; none queued = cancel), InputValidator, ComboBox, DialogWrapper.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import standin.StandIn
import java.awt.Component
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.ComboBoxModel
import javax.swing.Icon
import javax.swing.JComboBox
import javax.swing.JComponent

interface InputValidator {
    fun checkInput(inputString: String?): Boolean
    fun canClose(inputString: String?): Boolean
}

class Messages {
    companion object {
        const val YES = 0
        const val NO = 1
        const val OK = 0
        const val CANCEL = 2

        /** 'answer TEXT' gives TEXT, 'answer ok' the initial value, 'answer cancel' (or nothing queued) null. */
        @JvmStatic
        fun showInputDialog(project: Project?, message: String?, title: String?, icon: Icon?, initialValue: String?, validator: InputValidator?): String? {
            val host = StandIn.host
            host.emit("[input] $title: $message (value: ${initialValue.orEmpty()})")
            val answer = host.takeAnswer()
            val value = when {
                answer == null || answer.equals("cancel", true) -> null
                answer.equals("ok", true) -> initialValue.orEmpty()
                else -> answer
            }
            if (value != null && validator != null && !(validator.checkInput(value) && validator.canClose(value))) {
                host.emit("  -> rejected by the validator: $value")
                return null
            }
            host.emit(if (value == null) "  -> cancelled" else "  -> $value")
            return value
        }

        /** 'answer BUTTON-TEXT' or 'answer N' (1-based); 'answer ok' the default button; nothing queued = closed (-1). */
        @JvmStatic
        fun showDialog(project: Project?, message: String?, title: String?, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int {
            val host = StandIn.host
            host.emit("[dialog] $title: $message  " + options.joinToString(" ") { "[$it]" })
            val answer = host.takeAnswer()
            val index = when {
                answer == null || answer.equals("cancel", true) -> -1
                answer.equals("ok", true) || answer.equals("yes", true) -> defaultOptionIndex
                answer.toIntOrNull() != null -> (answer.toInt() - 1).takeIf { it in options.indices } ?: -1
                else -> options.indexOfFirst { it.equals(answer, true) }
            }
            host.emit(if (index < 0) "  -> closed" else "  -> ${options[index]}")
            return index
        }

        /** 'answer yes' / 'answer no' or a button's text; nothing queued = cancelled, which is no. */
        @JvmStatic
        fun showYesNoDialog(project: Project?, message: String?, title: String?, yesText: String, noText: String, icon: Icon?): Int {
            val host = StandIn.host
            host.emit("[yes-no] $title: $message  [$yesText] [$noText]")
            val answer = host.takeAnswer()
            val yes = answer != null && (answer.equals("yes", true) || answer.equals("ok", true) || answer.equals(yesText, true))
            host.emit(if (yes) "  -> $yesText" else if (answer == null || answer.equals("cancel", true)) "  -> cancelled" else "  -> $noText")
            return if (yes) YES else NO
        }
    }
}

open class ComboBox<E> : JComboBox<E> {
    constructor(model: ComboBoxModel<E>) : super(model)
    constructor(items: Array<E>) : super(items)
}

/**
 * A dialog the host prints (title, fields, buttons); 'ok', 'cancel', 'click BUTTON', 'select N', 'set' act on it.
 * show() returns at once; showAndGet() takes the next queued answer (ok/yes = OK, else cancel).
 */
abstract class DialogWrapper protected constructor(
    private val myProject: Project?,
    parentComponent: Component?,
    canBeParent: Boolean,
    ideModalityType: IdeModalityType,
) {
    enum class IdeModalityType { IDE, PROJECT, MODELESS }

    var title: String? = null

    private val myDisposable = object : Disposable {
        override fun dispose() {}
    }

    val disposable: Disposable get() = myDisposable

    protected val okAction: Action = object : AbstractAction("OK") {
        override fun actionPerformed(e: ActionEvent?) = doOKAction()
    }

    protected val cancelAction: Action = object : AbstractAction("Cancel") {
        override fun actionPerformed(e: ActionEvent?) = doCancelAction()
    }

    var exitCode: Int = CANCEL_EXIT_CODE
        private set
    val isOK: Boolean get() = exitCode == OK_EXIT_CODE

    /** The center panel made by init(), which the host prints. */
    var standInContent: JComponent? = null
        private set
    private var closed = false

    fun setOKButtonText(text: String) = okAction.putValue(Action.NAME, text)

    protected open fun init() {
        standInContent = createCenterPanel()
    }

    protected open fun createActions(): Array<Action> = arrayOf(okAction, cancelAction)

    protected open fun createLeftSideActions(): Array<Action> = emptyArray()

    protected abstract fun createCenterPanel(): JComponent?

    protected open fun getDimensionServiceKey(): String? = null

    protected open fun doOKAction() = close(OK_EXIT_CODE)

    open fun doCancelAction() = close(CANCEL_EXIT_CODE)

    fun close(exitCode: Int) {
        if (closed) return
        closed = true
        this.exitCode = exitCode
        StandIn.host.closeDialog(this)
        Disposer.dispose(myDisposable)
    }

    /** Buttons as the dialog shows them: the left side ones, then the right side ones. */
    fun standInButtons(): List<Action> = createLeftSideActions().toList() + createActions()

    fun standInOk() = okAction.actionPerformed(null)

    fun show() = StandIn.host.showDialog(this)

    fun showAndGet(): Boolean {
        show()
        val answer = StandIn.host.takeAnswer()
        if (answer != null && (answer.equals("ok", true) || answer.equals("yes", true))) standInOk() else doCancelAction()
        return isOK
    }

    protected abstract inner class DialogWrapperAction protected constructor(name: String) : AbstractAction(name) {
        final override fun actionPerformed(e: ActionEvent?) = doAction(e)

        protected abstract fun doAction(e: ActionEvent?)
    }

    companion object {
        const val OK_EXIT_CODE = 0
        const val CANCEL_EXIT_CODE = 1
    }
}
