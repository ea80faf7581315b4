// Stand-in for the IntelliJ Platform (not the real one): StatusText, JBUI, UIUtil.
package com.intellij.util.ui

import java.awt.Color
import javax.swing.border.EmptyBorder

/** The text an empty list, table or field shows. */
open class StatusText {
    var text: String = ""
}

class JBUI {
    companion object {
        /** The stand-in has no HiDPI scale: pixels stay as they are. */
        @JvmStatic
        fun scale(i: Int): Int = i
    }

    class Borders {
        companion object {
            @JvmStatic
            fun empty(top: Int, left: Int, bottom: Int, right: Int): EmptyBorder = EmptyBorder(top, left, bottom, right)

            @JvmStatic
            fun empty(vertical: Int, horizontal: Int): EmptyBorder = EmptyBorder(vertical, horizontal, vertical, horizontal)
        }
    }
}

class UIUtil {
    companion object {
        @JvmStatic
        fun getContextHelpForeground(): Color = Color.GRAY
    }
}
