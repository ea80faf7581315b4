// Stand-in for the IntelliJ Platform (not the real one): AnalyzeStacktraceUtil (the analyzeStacktraceFilter extension point).
package com.intellij.unscramble

import com.intellij.execution.filters.Filter
import com.intellij.openapi.extensions.ProjectExtensionPointName

class AnalyzeStacktraceUtil private constructor() {
    companion object {
        @JvmField
        val EP_NAME: ProjectExtensionPointName<Filter> = ProjectExtensionPointName("com.intellij.analyzeStacktraceFilter")
    }
}
