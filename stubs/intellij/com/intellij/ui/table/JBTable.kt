// Stand-in for the IntelliJ Platform (not the real one): JBTable (a JTable with an empty text).
package com.intellij.ui.table

import com.intellij.util.ui.StatusText
import javax.swing.JTable
import javax.swing.table.TableModel

open class JBTable(model: TableModel) : JTable(model) {
    val emptyText = StatusText()
}
