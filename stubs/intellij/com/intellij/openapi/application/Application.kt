// Stand-in for the IntelliJ Platform (not the real one): Application, ApplicationManager, ModalityState, PathManager, ReadAction.
package com.intellij.openapi.application

import com.intellij.openapi.util.ThrowableComputable
import com.intellij.util.ThrowableRunnable
import standin.StandIn
import java.awt.Component
import java.util.concurrent.Callable
import java.util.concurrent.Future

interface Application {
    fun <T> getService(serviceClass: Class<T>): T
    fun executeOnPooledThread(action: Runnable): Future<*>
    fun <T> executeOnPooledThread(action: Callable<T>): Future<T>
    fun invokeLater(runnable: Runnable)
    fun invokeLater(runnable: Runnable, state: ModalityState)
}

class ApplicationManager {
    companion object {
        @JvmStatic
        fun getApplication(): Application = StandIn.host.application
    }
}

/** The stand-in has no modal loops: every state lets EDT work run at once. */
abstract class ModalityState {
    private class Any : ModalityState()

    companion object {
        private val ANY: ModalityState = Any()

        @JvmStatic
        fun any(): ModalityState = ANY

        @JvmStatic
        fun stateForComponent(component: Component): ModalityState = ANY

        @JvmStatic
        fun defaultModalityState(): ModalityState = ANY
    }
}

class PathManager {
    companion object {
        /** A folder of the stand-in: <config folder>/system. */
        @JvmStatic
        fun getSystemPath(): String = StandIn.host.systemDir.toString()
    }
}

/** Reads need no lock in the stand-in: the block simply runs. */
abstract class ReadAction<T> {
    companion object {
        @JvmStatic
        fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>): T = action.compute()

        @JvmStatic
        fun <E : Throwable> run(action: ThrowableRunnable<E>) = action.run()
    }
}
