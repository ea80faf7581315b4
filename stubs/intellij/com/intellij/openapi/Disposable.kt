// Stand-in for the IntelliJ Platform (not the real one): Disposable, as the DoQA plug-in calls it.
package com.intellij.openapi

interface Disposable {
    fun dispose()
}
