package app.draletro.ide

/** The current user and the spaces they belong to. */
data class Whoami(
    val id: Int = 0,
    val email: String = "",
    val name: String = "",
    val spaces: List<WhoamiSpace> = emptyList(),
)
