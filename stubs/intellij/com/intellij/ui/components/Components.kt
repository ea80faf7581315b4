// Stand-in for the IntelliJ Platform (not the real one): JB* Swing components (thin subclasses of the Swing ones).
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import java.awt.Component
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPasswordField
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.ListModel

open class JBCheckBox(text: String?) : JCheckBox(text)

open class JBLabel(text: String) : JLabel(text) {
    constructor() : this("")
}

open class JBList<E>(model: ListModel<E>) : JList<E>(model) {
    val emptyText = StatusText()
}

open class JBPasswordField : JPasswordField() {
    val emptyText = StatusText()
}

open class JBTextField : JTextField() {
    val emptyText = StatusText()
}

open class JBScrollPane(view: Component?) : JScrollPane(view)
