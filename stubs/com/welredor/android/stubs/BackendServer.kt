// A stand-in for the SDK's backend, written for this project (the real backend can't be had): a
// small HTTP server answering the EventApi and ThirdPartyDataApi calls. It keeps the events and
// usage reports it is sent in memory, and reads geo/ISP ranges and third-party data from the data
// files geo-ranges.json and thirdparty-data.json in stubs/.
package com.welredor.android.stubs

import arrow.core.Either
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.welredor.android.common.moshi.DateAdapter
import com.welredor.android.common.moshi.moshi
import com.welredor.android.event.api.model.GeoIspInformation
import com.welredor.android.event.api.model.GetEventResponse
import com.welredor.android.event.api.model.TrackBatchEventResponse
import com.welredor.android.event.api.model.TrackEventBody
import com.welredor.android.event.api.model.TrackEventError
import com.welredor.android.event.api.model.TrackEventResult
import com.welredor.android.thirdparty.api.model.ThirdPartyDataBody
import com.welredor.android.thirdparty.api.model.ThirdPartyDataUsageBody
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.ParseException
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serves, under [baseUrl]:
 * - `POST events?debug=` with a list of [TrackEventBody]: one [TrackBatchEventResponse] per event,
 *   code 200 and status PUBLISHED (VALIDATED and not kept with debug=true) with the server time,
 *   or code 400 and an error for an event with an empty eventType or userId;
 * - `GET events?userId=&since=`: the user's kept events newer than since, as [GetEventResponse];
 * - `GET geo`: [GeoIspInformation] of the caller's address;
 * - `POST thirdparty/data` with a [ThirdPartyDataBody]: data provider -> segments of the known aliases;
 * - `POST thirdparty/usage` with a [ThirdPartyDataUsageBody]: kept, answered with 204 (400 for an empty name).
 * A request it can't read gets 400 with `{"message": ...}`.
 */
class BackendServer(port: Int = 0) {

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName(HOST), port), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "backend-server").apply { isDaemon = true }
    }

    val baseUrl: String = "http://$HOST:${server.address.port}/"

    private val geoRanges: List<GeoRange> = readResource(
        GEO_RANGES,
        Types.newParameterizedType(List::class.java, GeoRangeEntry::class.java)
    ) { entries: List<GeoRangeEntry> -> entries.map { GeoRange(it) } }

    private val thirdPartyData: Map<String, Map<String, List<String>>> = readResource(
        THIRD_PARTY_DATA,
        Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            Types.newParameterizedType(
                Map::class.java,
                String::class.java,
                Types.newParameterizedType(List::class.java, String::class.java)
            )
        )
    ) { data: Map<String, Map<String, List<String>>> -> data }

    private val lock = Any()
    private val eventsByUser = mutableMapOf<String, MutableList<GetEventResponse>>()
    private val usages = mutableListOf<ThirdPartyDataUsageBody>()
    private var lastEventId = 0L
    private var lastServerTime = 0L

    init {
        server.executor = executor
        server.createContext("/") { exchange ->
            exchange.use {
                try {
                    route(exchange)
                } catch (e: BadRequest) {
                    exchange.respond(400, messageAdapter, mapOf("message" to e.message.orEmpty()))
                } catch (e: Exception) {
                    exchange.respond(500, messageAdapter, mapOf("message" to e.toString()))
                }
            }
        }
    }

    fun start() {
        server.start()
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** The events kept for [userId], oldest first. */
    fun events(userId: String): List<GetEventResponse> = synchronized(lock) {
        eventsByUser[userId].orEmpty().toList()
    }

    /** The usage reports received, in the order received. */
    fun usageReports(): List<ThirdPartyDataUsageBody> = synchronized(lock) { usages.toList() }

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        val method = exchange.requestMethod
        when (path to method) {
            "events" to "POST" -> trackEvents(exchange)
            "events" to "GET" -> getEvents(exchange)
            "geo" to "GET" -> getGeoInformation(exchange)
            "thirdparty/data" to "POST" -> getThirdPartyData(exchange)
            "thirdparty/usage" to "POST" -> reportUsage(exchange)
            else -> {
                val known = path in setOf("events", "geo", "thirdparty/data", "thirdparty/usage")
                exchange.respond(
                    if (known) 405 else 404,
                    messageAdapter,
                    mapOf("message" to "${if (known) "Method not allowed" else "Not found"}: $method /$path")
                )
            }
        }
    }

    private fun trackEvents(exchange: HttpExchange) {
        val debug = exchange.query()["debug"]?.toBoolean() ?: false
        val bodies = exchange.readBody(trackEventBodiesAdapter)
        val responses = synchronized(lock) {
            bodies.map { body ->
                val error = when {
                    body.eventType.isBlank() -> "eventType is empty"
                    body.userId.isBlank() -> "userId is empty"
                    else -> null
                }
                if (error != null) {
                    TrackBatchEventResponse(400, Either.Left(TrackEventError("Event not accepted: $error")))
                } else {
                    val time = nextServerTime()
                    if (!debug) {
                        eventsByUser.getOrPut(body.userId) { mutableListOf() }.add(body.toEvent(time))
                    }
                    TrackBatchEventResponse(200, Either.Right(TrackEventResult(if (debug) VALIDATED else PUBLISHED, time)))
                }
            }
        }
        exchange.respond(200, trackResponsesAdapter, responses)
    }

    private fun getEvents(exchange: HttpExchange) {
        val query = exchange.query()
        val userId = query["userId"] ?: throw BadRequest("userId is missing")
        val since = query["since"]?.let {
            try {
                DateAdapter.fromDateString(it)
            } catch (e: ParseException) {
                throw BadRequest("since is not a date: $it")
            }
        }
        val events = events(userId).filter { since == null || it.time.after(since) }
        exchange.respond(200, eventsAdapter, events)
    }

    private fun getGeoInformation(exchange: HttpExchange) {
        val address = exchange.remoteAddress.address
        // the most specific range holding the address
        val range = geoRanges.filter { it.contains(address) }.maxByOrNull { it.prefixLength }
        val information = GeoIspInformation(
            ip = address.hostAddress,
            country = range?.entry?.country,
            region = range?.entry?.region,
            city = range?.entry?.city,
            isp = range?.entry?.isp
        )
        exchange.respond(200, geoAdapter, information)
    }

    private fun getThirdPartyData(exchange: HttpExchange) {
        val body = exchange.readBody(thirdPartyDataBodyAdapter)
        val merged = linkedMapOf<String, LinkedHashSet<String>>()
        body.aliases.values.forEach { name ->
            thirdPartyData[name].orEmpty().forEach { (provider, segments) ->
                merged.getOrPut(provider) { linkedSetOf() }.addAll(segments)
            }
        }
        exchange.respond(200, thirdPartyDataAdapter, merged.mapValues { it.value.toList() })
    }

    private fun reportUsage(exchange: HttpExchange) {
        val body = exchange.readBody(usageBodyAdapter)
        if (body.name.isBlank()) throw BadRequest("usage name is empty")
        synchronized(lock) { usages.add(body) }
        exchange.sendResponseHeaders(204, -1)
    }

    /** Server times only increase, so `since` tells every kept event apart. */
    private fun nextServerTime(): Date {
        lastServerTime = maxOf(System.currentTimeMillis(), lastServerTime + 1)
        return Date(lastServerTime)
    }

    private fun TrackEventBody.toEvent(time: Date) = GetEventResponse(
        id = "event-${++lastEventId}",
        userId = userId,
        name = eventType,
        time = time,
        sessionId = sessionId,
        visitId = null,
        segments = segmentEntryHashes,
        properties = properties
    )

    private fun HttpExchange.query(): Map<String, String> =
        requestURI.rawQuery.orEmpty()
            .split('&')
            .filter { it.isNotEmpty() }
            .associate { parameter ->
                val parts = parameter.split('=', limit = 2)
                decode(parts[0]) to decode(parts.getOrElse(1) { "" })
            }

    private fun decode(text: String) = URLDecoder.decode(text, Charsets.UTF_8)

    private fun <T> HttpExchange.readBody(adapter: JsonAdapter<T>): T {
        val text = requestBody.readBytes().toString(Charsets.UTF_8)
        return try {
            adapter.fromJson(text)
        } catch (e: IOException) {
            throw BadRequest("Unreadable body: ${e.message}")
        } catch (e: RuntimeException) {
            // JsonDataException, and what a constructor of the models throws
            throw BadRequest("Unreadable body: ${e.message}")
        } ?: throw BadRequest("Empty body")
    }

    private fun <T> HttpExchange.respond(code: Int, adapter: JsonAdapter<T>, value: T) {
        val bytes = adapter.toJson(value).toByteArray(Charsets.UTF_8)
        responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.write(bytes)
    }

    private class BadRequest(message: String) : Exception(message)

    /** A line of geo-ranges.json: an address range in CIDR notation and what is known of it. */
    private data class GeoRangeEntry(
        val cidr: String,
        val country: String? = null,
        val region: String? = null,
        val city: String? = null,
        val isp: String? = null
    )

    private class GeoRange(val entry: GeoRangeEntry) {
        private val network: ByteArray
        val prefixLength: Int

        init {
            val (address, length) = entry.cidr.split('/', limit = 2)
            network = InetAddress.getByName(address).address
            prefixLength = length.toInt()
            require(prefixLength in 0..network.size * 8) { "Bad range ${entry.cidr}" }
        }

        fun contains(address: InetAddress): Boolean {
            val bytes = address.address
            if (bytes.size != network.size) return false
            return (0 until prefixLength).all { bit ->
                val mask = 0x80 ushr (bit % 8)
                (bytes[bit / 8].toInt() and mask) == (network[bit / 8].toInt() and mask)
            }
        }
    }

    companion object {
        private const val HOST = "127.0.0.1"
        private const val GEO_RANGES = "geo-ranges.json"
        private const val THIRD_PARTY_DATA = "thirdparty-data.json"
        private const val PUBLISHED = "PUBLISHED"
        private const val VALIDATED = "VALIDATED"

        private val trackEventBodiesAdapter: JsonAdapter<List<TrackEventBody>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, TrackEventBody::class.java))
        private val trackResponsesAdapter: JsonAdapter<List<TrackBatchEventResponse>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, TrackBatchEventResponse::class.java))
        private val eventsAdapter: JsonAdapter<List<GetEventResponse>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, GetEventResponse::class.java))
        private val geoAdapter: JsonAdapter<GeoIspInformation> = moshi.adapter(GeoIspInformation::class.java)
        private val thirdPartyDataBodyAdapter: JsonAdapter<ThirdPartyDataBody> = moshi.adapter(ThirdPartyDataBody::class.java)
        private val thirdPartyDataAdapter: JsonAdapter<Map<String, List<String>>> = moshi.adapter(
            Types.newParameterizedType(
                Map::class.java,
                String::class.java,
                Types.newParameterizedType(List::class.java, String::class.java)
            )
        )
        private val usageBodyAdapter: JsonAdapter<ThirdPartyDataUsageBody> = moshi.adapter(ThirdPartyDataUsageBody::class.java)
        private val messageAdapter: JsonAdapter<Map<String, String>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java))

        private fun <T, R> readResource(name: String, type: java.lang.reflect.Type, convert: (T) -> R): R {
            val stream = BackendServer::class.java.classLoader.getResourceAsStream(name)
                ?: throw IllegalStateException("Data file $name is not on the class path")
            val text = stream.use { it.readBytes().toString(Charsets.UTF_8) }
            val value = moshi.adapter<T>(type).fromJson(text) ?: throw IllegalStateException("Data file $name is empty")
            return convert(value)
        }
    }
}

/**
 * Starts the server on the port given as the first argument (none or 0 picks a free one) and
 * prints its URL; it runs until the process ends.
 */
fun main(args: Array<String>) {
    val server = BackendServer(args.firstOrNull()?.toInt() ?: 0)
    server.start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println(server.baseUrl)
}
