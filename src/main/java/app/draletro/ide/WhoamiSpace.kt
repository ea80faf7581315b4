/*
 * Describes one space listed in Whoami.spaces, with the project it belongs to.
 */
package app.draletro.ide

/**
 * Every field has a default, so an instance can be built with no arguments.
 */
data class WhoamiSpace(val id: Int = 0, val name: String = "", val projectId: Int = 0)
