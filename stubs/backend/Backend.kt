// Stand-in for the app's backend: an HTTP server on this machine (port chosen at start) that records
// each registered device and each push message's events, and answers with what it stored.
package backend

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class Backend {
    val devices = CopyOnWriteArrayList<JSONObject>()
    val events = ConcurrentHashMap<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://localhost:${server.address.port}"

    init {
        server.createContext("/api/messaging-api/messaging/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/api/messaging-api/messaging/").split("/")
            val body = if (exchange.requestMethod == "POST") JSONObject(exchange.requestBody.bufferedReader().readText()) else null
            val stored = when {
                body == null -> null
                path == listOf("devices", "") -> body.also { devices += it }
                path.size == 4 && path[0] == "push" && path[2] == "events" ->
                    events.merge(path[1], body) { old, new -> new.keys().forEach { old.put(it, new.get(it)) }; old }
                else -> null
            }
            val answer = (stored ?: JSONObject().put("error", "not found")).toString().toByteArray()
            exchange.sendResponseHeaders(if (stored != null) 200 else 404, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }
}
