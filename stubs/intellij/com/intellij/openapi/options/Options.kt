// Stand-in for the IntelliJ Platform (not the real one): Configurable, ConfigurationException, ShowSettingsUtil.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project
import standin.StandIn
import javax.swing.JComponent

class ConfigurationException(message: String?) : Exception(message)

interface Configurable {
    fun getDisplayName(): String
    fun createComponent(): JComponent?
    fun isModified(): Boolean
    @Throws(ConfigurationException::class)
    fun apply()
    fun reset() {}
    fun disposeUIResources() {}
}

/** Opens the page in the host (its fields are printed; 'set', 'click', 'apply', 'ok', 'cancel' act on it). */
abstract class ShowSettingsUtil {
    abstract fun <T : Configurable> showSettingsDialog(project: Project?, configurableClass: Class<T>)

    companion object {
        private val INSTANCE = object : ShowSettingsUtil() {
            override fun <T : Configurable> showSettingsDialog(project: Project?, configurableClass: Class<T>) =
                StandIn.host.showSettings(configurableClass)
        }

        @JvmStatic
        fun getInstance(): ShowSettingsUtil = INSTANCE
    }
}
