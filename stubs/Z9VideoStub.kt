/*
 * STAND-IN: a small working replacement for the Z9 Video API (the VMS), which cannot be had here.
 * Written from the calls of Z9VideoApiClient alone. Cameras and events come from a JSON data file
 * ({"cameras": [...], "events": [...]}, in the API's own field names), read again on each request;
 * persons are kept in memory. Every request needs "Authorization: Bearer <api key>".
 * Run alone: Z9VideoStubKt <port> <api key> <data file>.
 */
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class Z9VideoStub(port: Int, private val apiKey: String, private val dataFile: File) {
    private val gson = GsonBuilder().serializeNulls().create()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Persons by external_ref. */
    val persons: MutableMap<String, MutableMap<String, Any?>> = ConcurrentHashMap()

    /** One line per request: "METHOD uri". */
    val requests = CopyOnWriteArrayList<String>()

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val line = "${exchange.requestMethod} ${exchange.requestURI}"
        requests.add(line)
        val (status, body) = try {
            route(exchange)
        } catch (e: Exception) {
            500 to error(e.toString())
        }
        println("stub: $line -> $status")
        val bytes = gson.toJson(body).toByteArray(StandardCharsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Pair<Int, Any?> {
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $apiKey") return 401 to error("unauthorized")
        val path = exchange.requestURI.path.trimEnd('/').split("/").drop(3)
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val base = "http://" + exchange.requestHeaders.getFirst("Host")
        return when (exchange.requestMethod + " " + path.mapIndexed { i, p -> if (i % 2 == 1) "*" else p }.joinToString("/")) {
            "GET cameras" -> 200 to data("cameras")
            "GET events" -> 200 to searchEvents(query)
            "GET events/*/playback" -> find("events", "event_id", path[1])?.let {
                200 to mapOf(
                    "event_id" to path[1], "playback_url" to "$base/media/events/${path[1]}/playback.m3u8",
                    "thumb_url" to "$base/media/events/${path[1]}/thumb.jpg", "duration_ms" to it.get("duration_ms")?.asInt,
                    "start_ts" to it.get("start_ts")?.asString, "end_ts" to it.get("end_ts")?.asString
                )
            } ?: (404 to error("event not found"))
            "GET cameras/*/stream" -> find("cameras", "camera_id", path[1])?.let {
                200 to mapOf(
                    "camera_id" to path[1], "hls_url" to "$base/media/cameras/${path[1]}/live.m3u8",
                    "state" to it.get("state")?.asString, "gateway_id" to "stub"
                )
            } ?: (404 to error("camera not found"))
            "POST persons" -> pushPerson(exchange)
            "DELETE persons/*" -> persons.remove(path[1])?.let {
                200 to it + ("erasure_requested_at" to Instant.now().toString())
            } ?: (404 to error("identity not found"))
            "DELETE persons/*/enrollment" -> persons.remove(path[1])?.let {
                200 to mapOf("removed" to true, "identity_id" to it["identity_id"], "external_ref" to path[1])
            } ?: (404 to error("identity not found"))
            else -> 404 to error("not found")
        }
    }

    private fun data(name: String): JsonArray =
        JsonParser.parseString(dataFile.readText()).asJsonObject.getAsJsonArray(name) ?: JsonArray()

    private fun find(name: String, idField: String, id: String): JsonObject? =
        data(name).map { it.asJsonObject }.firstOrNull { it.get(idField)?.asString == id }

    /** Events created strictly after created_since, of camera_id, oldest first, at most limit. */
    private fun searchEvents(query: Map<String, String>): Map<String, Any> {
        val since = query["created_since"]?.let { Instant.parse(it) }
        val matching = data("events").map { it.asJsonObject }
            .filter { e -> query["camera_id"]?.let { it == e.get("camera_id")?.asString } ?: true }
            .filter { e -> since == null || Instant.parse(e.get("created_at").asString).isAfter(since) }
            .sortedBy { Instant.parse(it.get("created_at").asString) }
        val limit = query["limit"]?.toInt() ?: 50
        return mapOf("events" to matching.take(limit), "total" to matching.size, "limit" to limit, "offset" to 0)
    }

    /** Creates or replaces the person under its external_ref, from a multipart body. */
    private fun pushPerson(exchange: HttpExchange): Pair<Int, Any?> {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val body = String(exchange.requestBody.readBytes(), StandardCharsets.ISO_8859_1)
        val parts = body.split("--$boundary").filter { "\r\n\r\n" in it }.associate { part ->
            val name = Regex("name=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))!!.groupValues[1]
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(StandardCharsets.ISO_8859_1)
        }
        val externalRef = parts["external_ref"]?.toString(StandardCharsets.UTF_8)?.ifEmpty { null } ?: return 400 to error("external_ref required")
        val photo = parts["photo"] ?: ByteArray(0)
        if (photo.isEmpty()) return 400 to error("empty photo")
        val pngOrJpeg = photo.size > 2 && (photo[0] == 0x89.toByte() || photo[0] == 0xFF.toByte())
        if (!pngOrJpeg || runCatching { ImageIO.read(ByteArrayInputStream(photo)) }.getOrNull() == null) return 400 to error("could not decode image")
        val now = Instant.now().toString()
        val old = persons[externalRef]
        val person = mutableMapOf<String, Any?>(
            "identity_id" to (old?.get("identity_id") ?: UUID.randomUUID().toString()), "tenant_id" to "stub",
            "external_ref" to externalRef, "external_source" to "api", "name" to parts["name"]?.toString(StandardCharsets.UTF_8),
            "created_at" to (old?.get("created_at") ?: now), "updated_at" to now
        )
        persons[externalRef] = person
        return 200 to person
    }

    private fun error(message: String) = mapOf("error" to message)
}

fun main(args: Array<String>) {
    val stub = Z9VideoStub(args[0].toInt(), args[1], File(args[2]))
    println("Z9 Video API stub on http://127.0.0.1:${stub.port}, data from ${args[2]}")
}
