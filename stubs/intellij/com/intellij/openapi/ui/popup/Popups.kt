// Stand-in for the IntelliJ Platform (not the real one): JBPopup, ListPopup, the chooser/component popup builders and JBPopupFactory.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import standin.StandIn
import java.awt.event.InputEvent
import java.util.function.Consumer
import java.util.function.Function
import javax.swing.JComponent
import javax.swing.ListCellRenderer

interface JBPopup : Disposable {
    fun showInBestPositionFor(editor: Editor)
    fun showInBestPositionFor(dataContext: DataContext)
    fun showCenteredInCurrentWindow(project: Project)
    fun showInFocusCenter()
    val isDisposed: Boolean
    fun closeOk(e: InputEvent?)
    fun cancel()
}

interface ListPopup : JBPopup

interface IPopupChooserBuilder<T> {
    fun setTitle(title: String): IPopupChooserBuilder<T>
    fun setRenderer(renderer: ListCellRenderer<in T>): IPopupChooserBuilder<T>
    fun setNamerForFiltering(namer: Function<in T, String>): IPopupChooserBuilder<T>
    fun setItemChosenCallback(callback: Consumer<in T>): IPopupChooserBuilder<T>
    fun setAdText(text: String?): IPopupChooserBuilder<T>
    fun setResizable(resizable: Boolean): IPopupChooserBuilder<T>
    fun setMovable(movable: Boolean): IPopupChooserBuilder<T>
    fun setDimensionServiceKey(key: String?): IPopupChooserBuilder<T>
    fun createPopup(): JBPopup
}

interface ComponentPopupBuilder {
    fun setTitle(title: String?): ComponentPopupBuilder
    fun setResizable(resizable: Boolean): ComponentPopupBuilder
    fun setMovable(movable: Boolean): ComponentPopupBuilder
    fun setRequestFocus(requestFocus: Boolean): ComponentPopupBuilder
    fun setCancelOnClickOutside(cancel: Boolean): ComponentPopupBuilder
    fun setDimensionServiceKey(project: Project?, key: String?, useForXYLocation: Boolean): ComponentPopupBuilder
    fun createPopup(): JBPopup
}

abstract class JBPopupFactory {
    enum class ActionSelectionAid { NUMBERING, ALPHA_NUMBERING, SPEEDSEARCH, MNEMONICS }

    abstract fun <T> createPopupChooserBuilder(list: List<T>): IPopupChooserBuilder<T>

    abstract fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?): ComponentPopupBuilder

    abstract fun createActionGroupPopup(
        title: String?,
        actionGroup: ActionGroup,
        dataContext: DataContext,
        selectionAidMethod: ActionSelectionAid?,
        showDisabledActions: Boolean,
    ): ListPopup

    companion object {
        @JvmStatic
        fun getInstance(): JBPopupFactory = StandIn.host.popupFactory
    }
}
