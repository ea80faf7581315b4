// Stand-in for the IntelliJ Platform (not the real one): AllIcons (icons are named placeholders; the host prints their names).
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

private class NamedIcon(private val name: String) : Icon {
    /**
     * Draws nothing, unlike the platform's icons; the host only sees the name through toString.
     */
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
    override fun toString() = name
}

class AllIcons private constructor() {
    class General private constructor() {
        companion object {
            @JvmField
            val InspectionsOK: Icon = NamedIcon("InspectionsOK")
            @JvmField
            val Information: Icon = NamedIcon("Information")
        }
    }

    class RunConfigurations private constructor() {
        companion object {
            @JvmField
            val TestPaused: Icon = NamedIcon("TestPaused")
            @JvmField
            val TestPassed: Icon = NamedIcon("TestPassed")
            @JvmField
            val TestFailed: Icon = NamedIcon("TestFailed")
            @JvmField
            val TestError: Icon = NamedIcon("TestError")
            @JvmField
            val TestSkipped: Icon = NamedIcon("TestSkipped")
            @JvmField
            val TestUnknown: Icon = NamedIcon("TestUnknown")
        }
    }

    class Nodes private constructor() {
        companion object {
            @JvmField
            val WarningMark: Icon = NamedIcon("WarningMark")
            @JvmField
            val Symlink: Icon = NamedIcon("Symlink")
        }
    }
}
