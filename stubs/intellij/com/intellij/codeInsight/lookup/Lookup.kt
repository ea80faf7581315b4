// Stand-in for the IntelliJ Platform (not the real one): LookupElement and LookupElementBuilder.
package com.intellij.codeInsight.lookup

abstract class LookupElement {
    abstract val lookupString: String
}

class LookupElementBuilder private constructor(
    override val lookupString: String,
    val typeText: String?,
    val isTypeGrayed: Boolean,
) : LookupElement() {
    fun withTypeText(typeText: String?, grayed: Boolean): LookupElementBuilder = LookupElementBuilder(lookupString, typeText, grayed)

    companion object {
        @JvmStatic
        fun create(lookupString: String): LookupElementBuilder = LookupElementBuilder(lookupString, null, false)
    }
}
