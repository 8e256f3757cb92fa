// Stand-in: a small HTTP server on loopback that serves the files of one folder. It takes the place
// of the hosts that images (and the NFC plug-in's certificate lists) come from, which runs and
// tests here cannot reach. GET /<name> answers the file's bytes, or 404 when there is none.
package localserver

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class LocalFileServer(private val root: File) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path.trimStart('/'))
            exchange.use {
                if (file.isFile && file.canonicalPath.startsWith(root.canonicalPath)) {
                    val bytes = file.readBytes()
                    it.sendResponseHeaders(200, bytes.size.toLong())
                    it.responseBody.write(bytes)
                } else {
                    it.sendResponseHeaders(404, -1)
                }
            }
        }
        server.start()
    }

    /** The address of [name] in the served folder. */
    fun url(name: String): String = "http://127.0.0.1:${server.address.port}/$name"

    override fun close() = server.stop(0)
}
