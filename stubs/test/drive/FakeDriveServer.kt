// Stand-in for the Google Drive server (files.list and files.get?alt=media of the Drive v3 API):
// the real one cannot be reached here. Serves the folders below [root]: a file's id is
// "<folder>/<name>". Compiled with the tests.
package drive

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class FakeDriveServer(private val root: File) {
    private var server: HttpServer? = null

    /** Starts serving on the loopback address and returns the base url (the Drive root URL). */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/drive/v3/files") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        http.start()
        server = http
        return "http://${http.address.hostString}:${http.address.port}/"
    }

    fun stop() {
        server?.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val id = exchange.requestURI.path.removePrefix("/drive/v3/files").removePrefix("/")
        val params = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        if (id.isEmpty()) {
            val folder = Regex("'([^']*)' in parents").find(params["q"].orEmpty())?.groupValues?.get(1)
            val files = folder?.let { File(root, it).listFiles() }.orEmpty().filter { it.isFile }
            val body = files.joinToString(",", "{\"files\":[", "]}") {
                "{\"id\":\"$folder/${it.name}\",\"name\":\"${it.name}\"}"
            }
            send(exchange, 200, "application/json; charset=UTF-8", body.toByteArray())
        } else {
            val file = File(root, id).canonicalFile
            if (params["alt"] == "media" && file.isFile && file.path.startsWith(root.canonicalPath + File.separator)) {
                send(exchange, 200, "application/octet-stream", file.readBytes())
            } else {
                send(exchange, 404, "application/json; charset=UTF-8", "{\"error\":{\"code\":404}}".toByteArray())
            }
        }
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }
}

/** Manual runs: `FakeDriveServer <root folder> [port]` serves until stopped. */
fun main(args: Array<String>) {
    println(FakeDriveServer(File(args[0])).start(args.getOrNull(1)?.toInt() ?: 0))
}
