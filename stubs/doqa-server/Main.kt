// Stand-in for the DoQA test-management service: starts the replacement server from the command line.
package doqaserver

import java.io.File

/** `PORT [SEED]`: listens on 127.0.0.1:PORT (0 picks a free port), prints the port, runs until killed. */
fun main(args: Array<String>) {
    val server = DoqaServer(args.getOrNull(1)?.let(::File))
    val port = server.start(args.getOrNull(0)?.toInt() ?: 0)
    println("DoQA replacement on http://127.0.0.1:$port (token ${server.token})")
    println(port)
}
