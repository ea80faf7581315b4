package app.draletro.ide

/** A space together with its project. */
data class SpaceRef(val spaceId: Int, val projectId: Int)
