// Stand-in for the KoreLock cloud REST API (in memory, for running and testing the driver here).
// It serves what the driver's KoreLockApi sends and expects: OAuth tokens, the /v1 collections,
// lock settings, remote lock/unlock, lock events and lock models. Nothing is persisted.
package korelock.cloud

import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.http.Handler

import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private val logger: Logger = LogManager.getLogger(KoreLockCloudStandIn::class.java)

private const val MODELS_RESOURCE = "z9/drivers/korelock/api/om/models.json"

private const val EXTERNAL_UUID_PREFIX = "external_uuid:"

private val TOP_LEVEL_COLLECTIONS = listOf(
    "locations",
    "locks",
    "credential_holders",
    "week_schedules",
    "holiday_schedules",
    "action_schedules",
    "auto_lock_schedules",
    "webhooks",
)

// as the om adapters read them: Event.occurred_at with offset, Lock.state_updated_at in UTC without one
private val OCCURRED_AT_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")

private val STATE_UPDATED_AT_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

class KoreLockCloudStandIn(
    val clientId: String,
    val clientSecret: String,
    val authorizationCode: String,
    val tokenLifetimeSeconds: Int = 7200,
) {

    private val mutex = Any()

    /** access token -> expiry (epoch millis) */
    private val accessTokens = HashMap<String, Long>()

    private val refreshTokens = HashSet<String>()

    /** collection key ("locks", "locks/<lockId>/events", "credential_holders/<id>/grants", …) -> id -> object, in insertion order */
    private val collections = HashMap<String, LinkedHashMap<String, JSONObject>>()

    /** lock id -> settings */
    private val lockSettings = HashMap<String, JSONObject>()

    private var javalin: Javalin? = null

    fun start(port: Int): Int {
        val app = Javalin.create { config ->
            config.startup.showJavalinBanner = false
            config.jetty.host = "127.0.0.1"
            config.jetty.port = port
            config.routes.post("/oauth/token", handler(::token))
            config.routes.before("/v1/*") { ctx -> checkBearer(ctx) }
            // before "/v1/locks/{id}": "models" is no lock id
            config.routes.get("/v1/locks/models", handler { ctx -> sendPage(ctx, loadModels()) })
            for (name in TOP_LEVEL_COLLECTIONS) {
                crudRoutes(config.routes, "/v1/$name") { _ -> name }
            }
            crudRoutes(config.routes, "/v1/locks/{parent}/smart_pins") { ctx -> subKey(ctx, "locks", "smart_pins") }
            crudRoutes(config.routes, "/v1/credential_holders/{parent}/grants") { ctx -> subKey(ctx, "credential_holders", "grants") }
            config.routes.get("/v1/locks/{parent}/events", handler { ctx -> sendPage(ctx, collection(subKey(ctx, "locks", "events")).values) })
            config.routes.get("/v1/locks/{parent}/events/{id}", handler { ctx -> sendFound(ctx, find(subKey(ctx, "locks", "events"), ctx.pathParam("id"))) })
            config.routes.post("/v1/locks/{parent}/events", handler(::recordPersonEvent))
            config.routes.get("/v1/locks/{parent}/settings", handler { ctx -> sendJson(ctx, 200, settingsOf(lockId(ctx))) })
            config.routes.put("/v1/locks/{parent}/settings", handler(::updateSettings))
            config.routes.put("/v1/locks/{parent}/lock", handler { ctx -> remoteLockOrUnlock(ctx, "locked") })
            config.routes.put("/v1/locks/{parent}/unlock", handler { ctx -> remoteLockOrUnlock(ctx, "unlocked") })
            config.routes.exception(NotFound::class.java) { e, ctx -> sendJson(ctx, 404, JSONObject().put("error", e.message)) }
            config.routes.exception(JSONException::class.java) { e, ctx -> sendJson(ctx, 400, JSONObject().put("error", e.message)) }
        }
        app.start()
        javalin = app
        logger.info("KoreLock cloud stand-in listening on 127.0.0.1:${app.port()}")
        return app.port()
    }

    fun stop() {
        javalin?.stop()
        javalin = null
    }

    // ---- OAuth

    private fun token(ctx: Context) {
        val body = JSONObject(ctx.body().ifBlank { "{}" })
        if (body.optString("client_id") != clientId || body.optString("client_secret") != clientSecret) {
            return sendJson(ctx, 401, JSONObject().put("error", "invalid_client"))
        }
        val withRefreshToken = when (body.optString("grant_type")) {
            "client_credentials" -> false
            "authorization_code" -> {
                if (body.optString("code") != authorizationCode) return sendJson(ctx, 401, JSONObject().put("error", "invalid_grant"))
                true
            }
            "refresh_token" -> {
                if (!refreshTokens.remove(body.optString("refresh_token"))) return sendJson(ctx, 401, JSONObject().put("error", "invalid_grant"))
                true
            }
            else -> return sendJson(ctx, 400, JSONObject().put("error", "unsupported_grant_type"))
        }
        val accessToken = UUID.randomUUID().toString()
        accessTokens[accessToken] = System.currentTimeMillis() + tokenLifetimeSeconds * 1000L
        val result = JSONObject()
            .put("access_token", accessToken)
            .put("token_type", "Bearer")
            .put("expires_in", tokenLifetimeSeconds)
            .put("scope", "public")
            .put("created_at", System.currentTimeMillis() / 1000)
        if (withRefreshToken) {
            val refreshToken = UUID.randomUUID().toString()
            refreshTokens.add(refreshToken)
            result.put("refresh_token", refreshToken)
        }
        sendJson(ctx, 200, result)
    }

    private fun checkBearer(ctx: Context) {
        val authorization = ctx.header("Authorization") ?: ""
        val valid = synchronized(mutex) {
            val expiresAt = if (authorization.startsWith("Bearer ")) accessTokens[authorization.removePrefix("Bearer ")] else null
            expiresAt != null && System.currentTimeMillis() < expiresAt
        }
        if (!valid) {
            sendJson(ctx, 401, JSONObject().put("error", "invalid_token"))
            ctx.skipRemainingHandlers()
        }
    }

    // ---- collections

    private fun crudRoutes(routes: io.javalin.config.RoutesConfig, path: String, keyOf: (Context) -> String) {
        routes.get(path, handler { ctx -> sendPage(ctx, collection(keyOf(ctx)).values) })
        routes.get("$path/{id}", handler { ctx -> sendFound(ctx, find(keyOf(ctx), ctx.pathParam("id"))) })
        routes.post(path, handler { ctx ->
            val o = JSONObject(ctx.body())
            val id = UUID.randomUUID().toString()
            o.put("id", id)
            collection(keyOf(ctx))[id] = o
            sendJson(ctx, 201, o)
        })
        routes.put("$path/{id}", handler { ctx ->
            val o = find(keyOf(ctx), ctx.pathParam("id")) ?: throw NotFound("not found: ${ctx.pathParam("id")}")
            merge(o, JSONObject(ctx.body()))
            sendJson(ctx, 200, o)
        })
        routes.delete("$path/{id}", handler { ctx ->
            val key = keyOf(ctx)
            val o = find(key, ctx.pathParam("id")) ?: throw NotFound("not found: ${ctx.pathParam("id")}")
            val id = o.getString("id")
            collection(key).remove(id)
            when (key) {
                "credential_holders" -> collections.remove("credential_holders/$id/grants")
                "locks" -> {
                    lockSettings.remove(id)
                    collections.remove("locks/$id/smart_pins")
                    collections.remove("locks/$id/events")
                }
            }
            sendJson(ctx, 200, o)
        })
    }

    private fun collection(key: String): LinkedHashMap<String, JSONObject> = collections.getOrPut(key) { LinkedHashMap() }

    /** [idOrExternalUuid] is an id or "external_uuid:<uuid>" */
    private fun find(key: String, idOrExternalUuid: String): JSONObject? {
        val objects = collections[key] ?: return null
        if (idOrExternalUuid.startsWith(EXTERNAL_UUID_PREFIX)) {
            val externalUuid = idOrExternalUuid.removePrefix(EXTERNAL_UUID_PREFIX)
            return objects.values.firstOrNull { it.optString("external_uuid", null) == externalUuid }
        }
        return objects[idOrExternalUuid]
    }

    /** the key of a collection below the parent object named by the path parameter "parent" */
    private fun subKey(ctx: Context, parentCollection: String, name: String): String {
        val parent = find(parentCollection, ctx.pathParam("parent")) ?: throw NotFound("not found: ${ctx.pathParam("parent")}")
        return "$parentCollection/${parent.getString("id")}/$name"
    }

    private fun lockId(ctx: Context): String =
        (find("locks", ctx.pathParam("parent")) ?: throw NotFound("not found: ${ctx.pathParam("parent")}")).getString("id")

    private fun merge(target: JSONObject, changes: JSONObject) {
        for (field in changes.keySet()) {
            if (field != "id") target.put(field, changes.get(field))
        }
    }

    // ---- lock settings, remote lock/unlock, events

    private fun settingsOf(lockId: String): JSONObject = lockSettings.getOrPut(lockId) { JSONObject() }

    private fun updateSettings(ctx: Context) {
        val settings = settingsOf(lockId(ctx))
        merge(settings, JSONObject(ctx.body()))
        sendJson(ctx, 200, settings)
    }

    private fun remoteLockOrUnlock(ctx: Context, state: String) {
        val lockId = lockId(ctx)
        val lock = collection("locks").getValue(lockId)
        val now = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS)
        lock.put("state", state)
        lock.put("state_updated_at", now.format(STATE_UPDATED_AT_FORMAT))
        val event = JSONObject()
            .put("occurred_at", now.format(OCCURRED_AT_FORMAT))
            .put("type", "access")
            .put("action", state)
            .put("method", "wifi")
        addEvent(lockId, event)
        sendJson(ctx, 200, lock)
    }

    /** stand-in only: an event as a person using the lock would cause it */
    private fun recordPersonEvent(ctx: Context) {
        val event = JSONObject(ctx.body())
        if (!event.has("occurred_at")) {
            event.put("occurred_at", OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).format(OCCURRED_AT_FORMAT))
        }
        sendJson(ctx, 201, addEvent(lockId(ctx), event))
    }

    private fun addEvent(lockId: String, event: JSONObject): JSONObject {
        val id = UUID.randomUUID().toString()
        event.put("id", id)
        event.put("lock_id", lockId)
        collection("locks/$lockId/events")[id] = event
        return event
    }

    private fun loadModels(): List<Any> {
        val stream = KoreLockCloudStandIn::class.java.classLoader.getResourceAsStream(MODELS_RESOURCE)
            ?: return emptyList<Any>().also { logger.warn("$MODELS_RESOURCE not found on the classpath") }
        val models = stream.use { JSONArray(it.readBytes().toString(Charsets.UTF_8)) }
        return (0 until models.length()).map { models.get(it) }
    }

    // ---- responses

    private fun sendPage(ctx: Context, all: Collection<Any>) {
        val page = (ctx.queryParam("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val perPage = (ctx.queryParam("per_page")?.toIntOrNull() ?: 50).coerceAtLeast(1)
        val from = ((page - 1).toLong() * perPage).coerceAtMost(all.size.toLong()).toInt()
        val items = all.drop(from).take(perPage)
        val metadata = JSONObject()
            .put("page", page)
            .put("per_page", perPage)
            .put("total", all.size)
            .put("has_more_items", from + items.size < all.size)
        sendJson(ctx, 200, JSONObject().put("items", JSONArray(items)).put("metadata", metadata))
    }

    private fun sendFound(ctx: Context, o: JSONObject?) {
        if (o == null) throw NotFound("not found: ${ctx.pathParam("id")}")
        sendJson(ctx, 200, o)
    }

    private fun sendJson(ctx: Context, status: Int, body: Any) {
        ctx.status(status).contentType("application/json").result(body.toString())
    }

    /** handlers run one at a time: the state is plain collections */
    private fun handler(body: (Context) -> Unit): Handler = Handler { ctx -> synchronized(mutex) { body(ctx) } }

    private class NotFound(message: String) : RuntimeException(message)
}

fun main(args: Array<String>) {
    val standIn = KoreLockCloudStandIn(
        clientId = System.getProperty("korelock.cloud.clientId", "korelock-client"),
        clientSecret = System.getProperty("korelock.cloud.clientSecret", "korelock-secret"),
        authorizationCode = System.getProperty("korelock.cloud.authorizationCode", "korelock-code"),
    )
    val port = standIn.start(System.getProperty("korelock.cloud.port", "8290").toInt())
    println("KoreLock cloud stand-in listening on 127.0.0.1:$port")
    Runtime.getRuntime().addShutdownHook(Thread { standIn.stop() })
    Thread.currentThread().join()
}
