// Stand-in for the IntelliJ Platform (not the real one): CopyPasteManager (prints [clipboard] text).
package com.intellij.openapi.ide

import standin.StandIn
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

abstract class CopyPasteManager {
    abstract fun setContents(content: Transferable)

    companion object {
        private val INSTANCE = object : CopyPasteManager() {
            override fun setContents(content: Transferable) {
                // Only the string flavor works here, as any other throws; the platform puts any
                // Transferable on the system clipboard.
                val text = content.getTransferData(DataFlavor.stringFlavor) as String
                StandIn.host.clipboard = text
                StandIn.host.emit("[clipboard] $text")
            }
        }

        @JvmStatic
        fun getInstance(): CopyPasteManager = INSTANCE
    }
}
