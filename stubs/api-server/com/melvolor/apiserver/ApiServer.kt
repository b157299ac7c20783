// Replacement for the app's API server (the real one can't be had here): a small HTTPS server on
// this machine's loopback, made with the JDK's own HttpsServer and the certificate the build makes
// (setting apiServer.keystore). Its state lives in memory, loaded from a JSON data file (setting
// apiServer.data, default stubs/api-server/data.json), and every answer is computed from that
// state and the request: {"data": ...} on success, an HTTP error status with {"error": {"code"}}
// otherwise. Every /api call but refresh-token needs a valid, unexpired bearer access token. Item
// images are served without a token, as the app fetches them.
package com.melvolor.apiserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(private val data: JSONObject, port: Int = 0) {
    private class Session(val userId: String, var accessToken: String, var refreshToken: String, var expiresAt: Instant) {
        var revoked = false
    }

    private class Failure(val status: Int, val code: String) : Exception(code)

    private val ttl = data.optLong("accessTtlSeconds", 3600)
    private val users = objects(data.getJSONArray("users"))
    private val sessions = users.flatMap { user ->
        objects(user.optJSONArray("sessions")).map {
            Session(user.getString("id"), it.getString("accessToken"), it.getString("refreshToken"), Instant.now().plusSeconds(ttl))
        }
    }.toMutableList()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl get() = "https://localhost:${server.address.port}"

    init {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("apiServer.keystore", "target/api-server.p12")).use { load(it, password) }
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (status, type, body) = try {
            val path = exchange.requestURI.path
            if (path.startsWith("/images/")) Triple(200, "image/png", image(path.removePrefix("/images/"), exchange.requestURI.query))
            else Triple(200, "application/json", JSONObject().put("data", synchronized(this) { api(exchange, path) ?: JSONObject() }).toString().toByteArray())
        } catch (failure: Failure) {
            Triple(failure.status, "application/json", JSONObject().put("error", JSONObject().put("code", failure.code)).toString().toByteArray())
        } catch (error: Exception) {
            Triple(400, "application/json", JSONObject().put("error", JSONObject().put("code", "bad_request")).toString().toByteArray())
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun api(exchange: HttpExchange, path: String): Any? {
        val body = exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }.let(::JSONObject)
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val route = "${exchange.requestMethod} $path"
        if (route == "POST /api/v1/auth/refresh-token") {
            val session = sessions.firstOrNull { !it.revoked && it.refreshToken == body.optString("refreshToken") }
                ?: throw Failure(401, "invalid_refresh_token")
            session.accessToken = UUID.randomUUID().toString()
            session.refreshToken = UUID.randomUUID().toString()
            session.expiresAt = Instant.now().plusSeconds(ttl)
            return JSONObject().put("accessToken", session.accessToken).put("refreshToken", session.refreshToken)
                .put("expiresAt", session.expiresAt.toString())
        }
        val bearer = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val session = sessions.firstOrNull { !it.revoked && it.accessToken == bearer && it.expiresAt.isAfter(Instant.now()) }
            ?: throw Failure(401, "unauthorized")
        val user = users.first { it.getString("id") == session.userId }
        val host = "https://${exchange.requestHeaders.getFirst("Host")}"
        return when (route) {
            "POST /api/v1/auth/logout" -> {
                sessions.filter { it.userId == session.userId && (it === session || it.refreshToken == body.optString("refreshToken")) }
                    .forEach { it.revoked = true }
                null
            }
            "GET /api/v1/weather/today" -> weather(query["lat"]!!.toDouble(), query["lon"]!!.toDouble())
            "GET /api/v1/outfit-records" -> {
                val month = query["month"]!!.also { require(it.matches(Regex("""\d{4}-\d{2}"""))) }
                JSONObject().put("items", JSONArray(objects(user.optJSONArray("outfitRecords")).filter { it.getString("date").startsWith("$month-") }.map { record ->
                    JSONObject(record.toString()).put("items", JSONArray(itemIds(record).map { id -> item(allItems(user).first { it.getString("itemId") == id }, host) })).apply { remove("itemIds") }
                }))
            }
            "POST /api/v1/outfits/recommend-multi" -> JSONArray(objects(user.optJSONArray("wardrobes")).map { recommend(it, body, host) })
            else -> throw Failure(404, "not_found")
        }
    }

    private fun objects(list: JSONArray?) = (0 until (list?.length() ?: 0)).map { list!!.getJSONObject(it) }

    private fun itemIds(record: JSONObject) = record.getJSONArray("itemIds").let { ids -> (0 until ids.length()).map { ids.getString(it) } }

    private fun allItems(user: JSONObject) = objects(user.optJSONArray("wardrobes")).flatMap { objects(it.optJSONArray("items")) }

    /** An item as the app reads it, its images on this server. */
    private fun item(item: JSONObject, host: String): JSONObject {
        val id = item.getString("itemId")
        val image = JSONObject().put("url", "$host/images/$id.png").put("cutoutUrl", "$host/images/$id.png?cutout=1")
        return JSONObject().put("itemId", id).put("name", item.getString("name")).put("category", item.getString("category"))
            .put("image", image).put("displayImage", image)
    }

    private fun weather(latitude: Double, longitude: Double): JSONObject {
        require(latitude in -90.0..90.0 && longitude in -180.0..180.0)
        val weather = data.optJSONObject("weather") ?: throw Failure(503, "weather_unavailable")
        return JSONObject().put("source", weather.getString("source")).put("stale", weather.optBoolean("stale"))
            .put("businessDate", Instant.now().atOffset(ZoneOffset.ofHours(8)).toLocalDate().toString())
            .put("current", JSONObject().put("temperature", weather.get("temperature")).put("feelsLike", weather.get("feelsLike"))
                .put("condition", weather.getString("condition")))
            .put("forecast", JSONObject().put("rainProbability", weather.optInt("rainProbability")))
            .put("outfitHints", weather.optJSONObject("outfitHints") ?: JSONObject())
    }

    /** One item a category (an outer layer only below 18°), skipped when fewer than two are left. */
    private fun recommend(wardrobe: JSONObject, request: JSONObject, host: String): JSONObject {
        val weather = request.optJSONObject("weather") ?: JSONObject()
        val temperature = weather.optDouble("temperature", 20.0)
        val chosen = objects(wardrobe.optJSONArray("items")).filter { temperature < 18 || it.getString("category") != "outer" }
            .distinctBy { it.getString("category") }.take(5)
        val result = JSONObject().put("wardrobeId", wardrobe.getString("id")).put("skipped", chosen.size < 2)
        if (chosen.size < 2) return result
        val reason = "${weather.optString("condition")}，${weather.opt("temperature")}°，降水概率 ${weather.optInt("rainProbability")}%"
        return result.put("recommendation", JSONObject().put("id", UUID.randomUUID().toString())
            .put("title", "${weather.optString("condition")}天的穿搭").put("scenario", request.optString("scenario", "casual"))
            .put("items", JSONArray(chosen.map { item(it, host) }))
            .put("reasonDetails", JSONArray().put(JSONObject().put("description", reason))))
    }

    /** The item's colour as a square, or for its cutout as a disc on a transparent ground. */
    private fun image(name: String, query: String?): ByteArray {
        val item = users.flatMap(::allItems).firstOrNull { "${it.getString("itemId")}.png" == name } ?: throw Failure(404, "not_found")
        val picture = BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB)
        picture.createGraphics().apply {
            color = Color.decode(item.getString("color"))
            if (query == "cutout=1") fillOval(8, 8, 80, 80) else fillRect(0, 0, 96, 96)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
    }

    companion object {
        /** The server on the data file that the setting apiServer.data names. */
        fun fromSettings(port: Int = 0) =
            ApiServer(JSONObject(File(System.getProperty("apiServer.data", "stubs/api-server/data.json")).readText()), port)

        @JvmStatic
        fun main(args: Array<String>) {
            val server = fromSettings(args.firstOrNull()?.toInt() ?: 8443).start()
            println("API server replacement at ${server.baseUrl}")
        }
    }
}
