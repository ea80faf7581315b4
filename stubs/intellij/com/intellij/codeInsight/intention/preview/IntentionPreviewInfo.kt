// Stand-in for the IntelliJ Platform (not the real one): IntentionPreviewInfo.
package com.intellij.codeInsight.intention.preview

interface IntentionPreviewInfo {
    companion object {
        @JvmField
        val EMPTY: IntentionPreviewInfo = object : IntentionPreviewInfo {}
    }
}
