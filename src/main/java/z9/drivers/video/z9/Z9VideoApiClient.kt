/*
 * Wraps a JSON-over-HTTP video management API for listing cameras, searching events, fetching
 * playback and live stream URLs, and creating or removing person records. Each public method
 * builds a path and opens an HttpURLConnection through openConnection, which sets timeouts, a JSON
 * Accept header and the bearer token when one exists. It then hands the connection to readResponse
 * or getList, which check the status, parse the body with the shared Gson instance and disconnect
 * in every case. A status outside 200–299 becomes a Z9VmsHttpException carrying the status, the
 * path and up to 500 characters of the error body. pushPerson is the only method that sends a
 * request body, and it assembles a multipart payload in memory first.
 */
package z9.drivers.video.z9

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import z9.obfuscation.Obfuscate
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * Client for the Z9 Video API.
 *
 * All methods throw [IOException] on HTTP or network errors.
 */
@Obfuscate
class Z9VideoApiClient(baseUrl: String) {

    val baseUrl: String = if (baseUrl.endsWith("/")) baseUrl.dropLast(1) else baseUrl

    /** API key sent as a bearer token; null when no key was given. */
    @Volatile
    var token: String? = null
        private set

    constructor(baseUrl: String, apiKey: String) : this(baseUrl) {
        token = apiKey
    }

    // ── public API ────────────────────────────────────────────────────────────

    /** GET /api/v1/cameras. */
    @Throws(IOException::class)
    fun getCameras(): List<VmsCamera> {
        // Goes through getList rather than get because a JSON array needs a parameterized List
        // type for Gson to build the element objects.
        return getList("/api/v1/cameras", VmsCamera::class.java)
    }

    /** GET /api/v1/events with optional filters. */
    @Throws(IOException::class)
    fun searchEvents(createdSince: String?, cameraId: String?, limit: Int): EventSearchResponse {
        // The limit is always sent, and the optional filters follow in the order created_since,
        // camera_id; for example, limit 20 with camera "c1" gives
        // "/api/v1/events?limit=20&camera_id=c1".
        val sb = StringBuilder("/api/v1/events?limit=").append(limit)
        if (createdSince != null) sb.append("&created_since=").append(createdSince)
        if (cameraId != null) sb.append("&camera_id=").append(cameraId)
        return get(sb.toString(), EventSearchResponse::class.java)
    }

    /** GET /api/v1/events/:id/playback. */
    @Throws(IOException::class)
    fun getEventPlayback(eventId: String): EventPlaybackResponse {
        return get("/api/v1/events/$eventId/playback", EventPlaybackResponse::class.java)
    }

    /** GET /api/v1/cameras/:id/stream. */
    @Throws(IOException::class)
    fun getStreamUrl(cameraId: String): StreamResponse {
        return get("/api/v1/cameras/$cameraId/stream", StreamResponse::class.java)
    }

    // ── identity (person) API ──────────────────────────────────────────────────

    /**
     * POST multipart to /api/v1/persons with the external reference, an
     * optional name and one photo.
     */
    @Throws(IOException::class)
    fun pushPerson(
        externalRef: String,
        name: String?,
        photo: ByteArray,
        contentType: String
    ): PersonResponse {
        // Boundary lines and part headers are written as US-ASCII bytes, while the field values
        // below are written as UTF-8.
        fun writeAscii(out: ByteArrayOutputStream, s: String) {
            out.write(s.toByteArray(StandardCharsets.US_ASCII))
        }

        // A random UUID makes it unlikely that the boundary appears inside the photo bytes or text
        // values; the same string must be repeated in the Content-Type header below.
        val boundary = "----z9-vms-driver-" + UUID.randomUUID()
        val crlf = "\r\n"
        // The whole body is built in memory first, so its exact size is known for Content-Length
        // before anything is sent.
        val out = ByteArrayOutputStream()

        // external_ref (required)
        writeAscii(out, "--$boundary$crlf")
        // Each part is "--boundary", its headers, a blank line (two CRLFs), the value, and then a
        // CRLF.
        writeAscii(out, "Content-Disposition: form-data; name=\"external_ref\"$crlf$crlf")
        out.write(externalRef.toByteArray(StandardCharsets.UTF_8))
        writeAscii(out, crlf)

        // name (optional)
        if (name != null) {
            writeAscii(out, "--$boundary$crlf")
            writeAscii(out, "Content-Disposition: form-data; name=\"name\"$crlf$crlf")
            out.write(name.toByteArray(StandardCharsets.UTF_8))
            writeAscii(out, crlf)
        }

        // photo (a single file)
        val ext = if (contentType.contains("png")) "png" else "jpg"
        // The content type only selects the filename: any type containing "png" gives photo.png,
        // and any other type gives photo.jpg; the type itself is sent unchanged.
        writeAscii(out, "--$boundary$crlf")
        writeAscii(out, "Content-Disposition: form-data; name=\"photo\"; filename=\"photo.$ext\"$crlf")
        writeAscii(out, "Content-Type: $contentType$crlf$crlf")
        out.write(photo)
        writeAscii(out, crlf)

        // The trailing "--" after the boundary marks the end of the multipart body.
        writeAscii(out, "--$boundary--$crlf")

        val body = out.toByteArray()
        val conn = openConnection("/api/v1/persons", "POST")
        // doOutput has to be set before outputStream is requested, otherwise HttpURLConnection
        // refuses to accept a request body.
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        conn.setRequestProperty("Content-Length", body.size.toString())
        // The body must be written before readResponse runs, because reading responseCode there
        // sends the request.
        conn.outputStream.use { it.write(body) }
        return readResponse(conn, PersonResponse::class.java)
    }

    /**
     * DELETE /api/v1/persons/{external_ref}. Non-2xx responses (such as 404)
     * are thrown as [Z9VmsHttpException].
     */
    @Throws(IOException::class)
    fun deletePerson(externalRef: String): PersonResponse {
        // The external reference is URL-encoded because it becomes a path segment. URLEncoder uses
        // form encoding, so its "+" for a space is turned into "%20".
        val path = "/api/v1/persons/" + URLEncoder.encode(externalRef, "UTF-8").replace("+", "%20")
        // A 404 for an unknown reference reaches the caller as Z9VmsHttpException, and
        // isIdentityNotFound can tell that case apart.
        val conn = openConnection(path, "DELETE")
        return readResponse(conn, PersonResponse::class.java)
    }

    /**
     * DELETE /api/v1/persons/{external_ref}/enrollment?reason=...
     */
    @Throws(IOException::class)
    fun removeEnrollment(externalRef: String, reason: String): RemoveEnrollmentResponse {
        // The reason uses plain form encoding, so a space becomes "+" in the query instead of
        // "%20" as in the path segment; for example, "user request" gives "reason=user+request".
        val path = "/api/v1/persons/" + URLEncoder.encode(externalRef, "UTF-8").replace("+", "%20") +
                "/enrollment?reason=" + URLEncoder.encode(reason, "UTF-8")
        val conn = openConnection(path, "DELETE")
        return readResponse(conn, RemoveEnrollmentResponse::class.java)
    }

    // ── internals ─────────────────────────────────────────────────────────────

    @Throws(IOException::class)
    private fun <T> get(path: String, responseType: Class<T>): T {
        val conn = openConnection(path, "GET")
        return readResponse(conn, responseType)
    }

    /**
     * Mirrors readResponse but parses into List<T>. A Class<T> alone cannot express a generic
     * list, so TypeToken.getParameterized builds List<elementType> at run time.
     */
    @Throws(IOException::class)
    private fun <T> getList(path: String, elementType: Class<T>): List<T> {
        val conn = openConnection(path, "GET")
        try {
            val status = conn.responseCode
            // The status is checked first because inputStream throws for error codes; the error
            // stream is read instead, and conn.url.path supplies the path without its query
            // string.
            if (status !in 200..299) throw Z9VmsHttpException(status, conn.url.path, readErrorBody(conn))
            conn.inputStream.reader(StandardCharsets.UTF_8).use { reader ->
                val listType: Type = TypeToken.getParameterized(List::class.java, elementType).type
                return gson.fromJson(reader, listType)
            }
        } finally {
            // The finally block disconnects on success, on an HTTP error and on a parse failure
            // alike.
            conn.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun openConnection(path: String, method: String): HttpURLConnection {
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        // Timeouts are in milliseconds: 15 s to connect and 30 s between reads.
        conn.connectTimeout = CONNECT_TIMEOUT
        conn.readTimeout = READ_TIMEOUT
        conn.setRequestProperty("Accept", "application/json")

        // The Authorization header is added only when a token exists, so clients built with the
        // one-argument constructor send none.
        token?.let { t ->
            conn.setRequestProperty("Authorization", "Bearer $t")
        }
        return conn
    }

    @Throws(IOException::class)
    private fun <T> readResponse(conn: HttpURLConnection, responseType: Class<T>): T {
        try {
            // The first access to responseCode sends the request, so all headers and the body must
            // be in place before this method is called.
            val status = conn.responseCode
            if (status !in 200..299) throw Z9VmsHttpException(status, conn.url.path, readErrorBody(conn))
            // Only the success stream is parsed here; Gson parse exceptions are not caught and
            // propagate after the finally block disconnects.
            conn.inputStream.reader(StandardCharsets.UTF_8).use { reader ->
                return gson.fromJson(reader, responseType)
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Read the error body of a failed HTTP response for inclusion in the
     * thrown exception. Truncates to [MAX_ERROR_BODY_CHARS]. Returns null if
     * there is no error stream or it cannot be read.
     */
    private fun readErrorBody(conn: HttpURLConnection): String? {
        // errorStream is null when the server sent no error body; the exception message then ends
        // after the path.
        val err: InputStream = conn.errorStream ?: return null
        return try {
            val text = err.use { it.readBytes().toString(StandardCharsets.UTF_8) }.trim()
            // Length is counted in chars after trimming: a 750-char body becomes its first 500
            // chars plus "...", so at most 503 chars are kept.
            if (text.length > MAX_ERROR_BODY_CHARS) text.substring(0, MAX_ERROR_BODY_CHARS) + "..." else text
        } catch (ignored: IOException) {
            // A failure while reading the error body must not replace the HTTP status error, so
            // the body is simply omitted.
            null
        }
    }

    // ── response types ────────────────────────────────────────────────────────

    class VmsCamera {
        @SerializedName("camera_id") var cameraId: String? = null
        @SerializedName("tenant_id") var tenantId: String? = null
        var name: String? = null
        @SerializedName("rtsp_url") var rtspUrl: String? = null
        var state: String? = null
        @SerializedName("state_reason") var stateReason: String? = null
        @SerializedName("last_seen_at") var lastSeenAt: String? = null
        @SerializedName("created_at") var createdAt: String? = null
        @SerializedName("updated_at") var updatedAt: String? = null

        /**
         * Prints only the id, name and state, so rtspUrl and the timestamps do not appear in the
         * output.
         */
        override fun toString() = "VmsCamera{id=$cameraId, name=$name, state=$state}"
    }

    class VmsEvent {
        @SerializedName("event_id") var eventId: String? = null
        @SerializedName("camera_id") var cameraId: String? = null
        var type: String? = null
        @SerializedName("start_ts") var startTs: String? = null
        @SerializedName("end_ts") var endTs: String? = null
        /**
         * Int? keeps a missing duration as null instead of 0.
         */
        @SerializedName("duration_ms") var durationMs: Int? = null
        @SerializedName("created_at") var createdAt: String? = null
        /**
         * Gson fills this map with String, Double, Boolean, List or nested Map values, so every
         * JSON number arrives as a Double.
         */
        var metadata: Map<String, Any>? = null

        override fun toString() = "VmsEvent{id=$eventId, type=$type, camera=$cameraId}"
    }

    class EventSearchResponse {
        var events: List<VmsEvent>? = null
        /**
         * Unlike the nullable fields, these keep 0 when the server omits them.
         */
        var total: Int = 0
        var limit: Int = 0
        var offset: Int = 0
    }

    class EventPlaybackResponse {
        @SerializedName("event_id") var eventId: String? = null
        @SerializedName("playback_url") var playbackUrl: String? = null
        @SerializedName("thumb_url") var thumbUrl: String? = null
        @SerializedName("duration_ms") var durationMs: Int? = null
        @SerializedName("start_ts") var startTs: String? = null
        @SerializedName("end_ts") var endTs: String? = null
    }

    class StreamResponse {
        @SerializedName("camera_id") var cameraId: String? = null
        @SerializedName("hls_url") var hlsUrl: String? = null
        var state: String? = null
        @SerializedName("gateway_id") var gatewayId: String? = null
    }

    /**
     * Person record returned by the /api/v1/persons endpoints.
     */
    class PersonResponse {
        @SerializedName("identity_id") var identityId: String? = null
        @SerializedName("tenant_id") var tenantId: String? = null
        @SerializedName("cluster_id") var clusterId: String? = null
        @SerializedName("external_ref") var externalRef: String? = null
        @SerializedName("external_source") var externalSource: String? = null
        var name: String? = null
        @SerializedName("erasure_requested_at") var erasureRequestedAt: String? = null
        @SerializedName("created_at") var createdAt: String? = null
        @SerializedName("updated_at") var updatedAt: String? = null
    }

    class RemoveEnrollmentResponse {
        /**
         * Boolean? keeps a missing "removed" field distinct from false.
         */
        var removed: Boolean? = null
        @SerializedName("identity_id") var identityId: String? = null
        @SerializedName("external_ref") var externalRef: String? = null
    }

    /**
     * Raised for non-2xx HTTP responses from the Z9 Video API. Carries the
     * status code, the request path and the raw response body; [error] is the
     * "error" field parsed from that body, if any.
     */
    class Z9VmsHttpException(
        val status: Int,
        val path: String,
        val body: String?
    ) : IOException(
        "HTTP " + status + " from " + path +
            (if (body != null && body.isNotEmpty()) ": " + body else "")
    ) {
        /**
         * Parsed only on first access and only once. A null body gives null, and so does a body
         * Gson cannot read as an object, including one cut off at 500 chars with "..." appended.
         */
        val error: String? by lazy {
            try {
                gson.fromJson(body, ErrorBody::class.java)?.error
            } catch (ignored: JsonParseException) {
                null
            }
        }

        /**
         * True only for a 404 whose error text begins with "identity not found": a 404 with
         * {"error":"identity not found: x"} gives true, while a 404 with no body gives false.
         */
        val isIdentityNotFound: Boolean get() =
            status == HTTP_NOT_FOUND && error?.startsWith("identity not found") == true
    }

    /**
     * Minimal Gson target used only to read the "error" field from failure bodies.
     */
    private class ErrorBody {
        var error: String? = null
    }

    companion object {
        private const val CONNECT_TIMEOUT = 15_000
        private const val READ_TIMEOUT = 30_000
        private const val HTTP_NOT_FOUND = 404
        private const val MAX_ERROR_BODY_CHARS = 500

        /**
         * A single Gson instance is shared by every client and exception, because Gson objects can
         * be used from several threads at once.
         */
        private val gson: Gson = GsonBuilder()
            .disableHtmlEscaping()
            .create()
    }
}
