// Stand-in for the IntelliJ Platform (not the real one): the host program. It starts on a project folder,
// loads META-INF/plugin.xml from the class path, runs commands (one a line, from a script file or standard
// input) and prints what the plug-in shows. After each command it waits until background work settles.
package standin

import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.Path

object StandInIde {
    const val HELP = """Commands (paths relative to the project folder, lines and columns 1-based):
  open PATH                 open a file in an editor (fires fileOpened, prints the banner)
  caret LINE[:COL]          move the caret
  print                     print the document, caret marked <caret>
  save                      write changed documents to disk
  action ID                 run an action from plugin.xml (prints 'disabled' when update() disables it)
  type TEXT                 type at the caret (\n = new line); runs completion if the plug-in asked for the auto-popup
  complete                  run completion at the caret and list the items (choose N inserts one)
  highlight                 run the annotators and print their warnings
  goto                      go to declaration at the caret
  intentions                list the intentions available at the caret
  intention TEXT|N          run an available intention
  settings | project-settings   open the application / project settings page and print its fields
  set LABEL VALUE           set a field by its row label (or checkbox text, or table row); "quotes" for labels with spaces
  click TEXT                press a button or link (in the shown popup, dialog or page, else in the editor banner)
  apply                     apply the settings page
  ok | cancel               accept / close the shown popup, dialog or page
  choose N                  pick item N of the shown chooser, menu, completion list or popup list
  fill TEXT                 type into the shown popup's text field (filters a chooser)
  select N                  select row N of the shown list or table
  press KEY                 send a key (ENTER, ESCAPE, UP, DOWN, ...) to the shown popup
  answer TEXT|yes|no|ok|cancel  queue the answer of the next Messages dialog (none queued = cancelled)
  notification-action [N|TEXT]  run an action of the last notification that has actions
  link N                    open console link N of the shown dialog
Lines starting with # are comments."""

    private val lock = Any()

    /**
     * Runs [commands] on [projectDir] with the stand-in's state in [configDir] and returns all that was printed.
     * For tests: one run at a time in a JVM.
     */
    @JvmStatic
    fun run(projectDir: Path, configDir: Path, commands: List<String>): String = synchronized(lock) {
        val out = StringBuilder()
        session(projectDir, configDir, { synchronized(out) { out.append(it).append('\n') } }) { execute ->
            commands.forEach(execute)
        }
        out.toString()
    }

    private fun session(projectDir: Path, configDir: Path, sink: (String) -> Unit, body: ((String) -> Unit) -> Unit) {
        // Swing is forced into headless mode, so no window ever opens, whereas the IntelliJ IDE
        // normally shows its frames.
        System.setProperty("java.awt.headless", "true")
        Files.createDirectories(configDir)
        val host = Host(projectDir, configDir, sink)
        StandIn.host = host
        Files.createDirectories(host.systemDir)
        try {
            body { line -> execute(host, line) }
        } finally {
            host.application.services.save()
            host.project.services.save()
            host.project.isDisposed = true
            host.project.services.dispose()
            host.application.services.dispose()
            host.shutdown()
        }
    }

    private fun execute(host: Host, line: String) {
        val trimmed = line.trim()
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return
        host.emit("> $trimmed")
        try {
            host.onEdtAndWait { host.ui.execute(trimmed) }
        } catch (e: CommandError) {
            host.emit("[error] ${e.message}")
        } catch (t: Throwable) {
            host.report(t)
        }
        host.settle()
        try {
            host.onEdtAndWait { host.ui.flush() }
        } catch (t: Throwable) {
            host.report(t)
        }
        host.application.services.save()
        host.project.services.save()
    }

    /** StandInIde PROJECT_FOLDER [SCRIPT_FILE] [--config FOLDER]; the config folder defaults to PROJECT_FOLDER/.standin. */
    @JvmStatic
    fun main(args: Array<String>) {
        val config = args.indexOf("--config").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) } ?: System.getProperty("standin.config")
        val positional = args.filterIndexed { i, a -> a != "--config" && (i == 0 || args[i - 1] != "--config") }
        if (positional.isEmpty() || positional[0] == "--help") {
            println("usage: StandInIde PROJECT_FOLDER [SCRIPT_FILE] [--config FOLDER]\n\n$HELP")
            return
        }
        val projectDir = Path.of(positional[0]).toAbsolutePath().normalize()
        val configDir = config?.let { Path.of(it) } ?: projectDir.resolve(".standin")
        val reader = positional.getOrNull(1)?.let { Files.newBufferedReader(Path.of(it)) } ?: BufferedReader(InputStreamReader(System.`in`, Charsets.UTF_8))
        session(projectDir, configDir, { println(it); System.out.flush() }) { execute ->
            reader.useLines { lines -> lines.forEach(execute) }
        }
        System.exit(0)
    }
}
