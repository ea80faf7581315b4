package app.draletro.ide.editor

import com.intellij.psi.PsiFile

/** Whether [file] is named exactly `doqa.properties`. */
internal fun isDoqaProperties(file: PsiFile?): Boolean = file?.name == "doqa.properties"
