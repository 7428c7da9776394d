/*
 * Serves byte arrays from a map on a loopback port, starting in the constructor and stopping in
 * close, so it fits in use {}. Each request bumps a per-path counter in hits, whether the path is
 * found or not, then gets a 404 with no body or a 200 with the bytes written in parts. Port 0 lets
 * the system choose a free port, which host and url report.
 */
package testing

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** An HTTP server on 127.0.0.1 that serves fixed bytes by path and counts the requests. */
class LocalServer(private val files: Map<String, ByteArray>, port: Int = 0, private val chunkDelayMillis: Long = 0,
                  private val chunked: Boolean = false) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    /**
     * Concurrent because the handler runs on the server's own thread while tests read the counts.
     */
    val hits = ConcurrentHashMap<String, AtomicInteger>()

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            hits.getOrPut(path) { AtomicInteger() }.incrementAndGet()
            val body = files[path]
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                // A length of 0 sends the body chunked, with no Content-Length.
                exchange.sendResponseHeaders(200, if (chunked) 0 else body.size.toLong())
                exchange.responseBody.use { out ->
                    // With a delay, the body comes in four parts, as over a slow network.
                    val part = if (chunkDelayMillis > 0) (body.size + 3) / 4 else body.size.coerceAtLeast(1)
                    // The sleep follows every part, the last one too, so the exchange stays open
                    // for one delay per part.
                    body.asList().chunked(part).forEach { out.write(it.toByteArray()); out.flush(); Thread.sleep(chunkDelayMillis) }
                }
            }
            exchange.close()
        }
        server.start()
    }

    val host: String get() = "127.0.0.1:${server.address.port}"

    fun url(path: String) = "http://$host$path"

    override fun close() = server.stop(0)
}
