package app.draletro.ide.jobs

import doqaserver.DoqaServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import standin.StandInIde

/**
 * Jobs run the way a user runs them: the DoQA replacement on a free port, the stand-in IDE on a copy of
 * stubs/example loading the plug-in through plugin.xml, and a script of host commands.
 */
abstract class JobSupport {
    @TempDir
    lateinit var temp: Path

    val server = DoqaServer()
    val port = server.start(0)
    val baseUrl = "http://127.0.0.1:$port"

    val project: Path by lazy { temp.resolve("project").also { File("stubs/example").copyRecursively(it.toFile()) } }
    val config: Path by lazy { temp.resolve("config") }

    @AfterEach
    fun stopServer() = server.stop()

    /** Runs [commands] in one session of the stand-in IDE and returns what it printed. */
    fun ide(vararg commands: String): String = StandInIde.run(project, config, commands.toList())

    /** The settings page filled in: base URL, token, connection check (fills the spaces), ok. */
    fun configure(token: String = server.token): String = ide(
        "settings", "set Адрес DoQA $baseUrl", "set API-токен $token", "click Проверить подключение", "ok",
    )

    fun text(path: String): String = project.resolve(path).toFile().readText()
}
