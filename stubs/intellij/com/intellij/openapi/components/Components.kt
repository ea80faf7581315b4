// Stand-in for the IntelliJ Platform (not the real one): @Service, @State, @Storage, PersistentStateComponent.
package com.intellij.openapi.components

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = []) {
    enum class Level { APP, PROJECT }
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class State(val name: String, val storages: Array<Storage> = [])

@Retention(AnnotationRetention.RUNTIME)
annotation class Storage(val value: String = "")

/** The stand-in keeps the state as JSON (Gson) in its config folder. */
interface PersistentStateComponent<T> {
    fun getState(): T?
    fun loadState(state: T)
}
