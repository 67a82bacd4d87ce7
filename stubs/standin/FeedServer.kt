/*
 * Host stand-in for the feed server: serves a client's feed list (GET /feeds?client_id=) and the
 * items of one of its feeds (GET /feed?client_id=&id=) from a JSON data file such as feeds.json
 * beside this file, on 127.0.0.1 at the port the host's part chooses. The file holds, under
 * "clients" by client id, "feeds" and "details" by feed id; it is read on every request. Unknown
 * clients and feeds get 404.
 */
package standin

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class FeedServer(private val dataFile: File) {
    /** The path and query of every request served, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()
    private var server: HttpServer? = null

    /** Starts serving on 127.0.0.1 at [port], any free one for 0, and returns the port. */
    fun start(port: Int = 0): Int {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange ->
            val uri = exchange.requestURI
            requests.add(uri.toString())
            val query = (uri.rawQuery ?: "").split("&").filter { "=" in it }.associate {
                val (key, value) = it.split("=", limit = 2)
                key to URLDecoder.decode(value, "UTF-8")
            }
            val client = JsonParser.parseString(dataFile.readText()).asJsonObject
                .getAsJsonObject("clients").getAsJsonObject(query["client_id"] ?: "")
            val body: JsonElement? = when (uri.path) {
                "/feeds" -> client?.get("feeds")?.let { wrap("feeds", it) }
                "/feed" -> client?.getAsJsonObject("details")?.get(query["id"] ?: "")?.let { wrap("feed", it) }
                else -> null
            }
            val bytes = (body ?: wrap("error", JsonParser.parseString("\"not found\""))).toString()
                .toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(if (body != null) 200 else 404, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        this.server = server
        return server.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun wrap(name: String, value: JsonElement) = JsonObject().apply { add(name, value) }
}
