/*
 * Wraps the KoreLock REST service in a blocking client. Each public method builds a URL under
 * baseUrl, adds a Bearer header from the stored access token, runs the Ktor call inside
 * runBlocking, checks the status code and turns the JSON body into model objects with Gson. Token
 * state lives in volatile fields filled by authenticate, refreshToken or
 * setAccessTokenAndRefreshToken, and has to be in place before any resource call, because
 * getAuthorization reads it on every request. Resource methods choose a ResourceMetadata giving
 * the path and list type, then delegate to the shared getAll, getPage, get, create, update and
 * delete helpers. Composite WithSettings and WithGrants methods chain several such calls one after
 * another, so a failure midway leaves the earlier changes on the server.
 */
package z9.drivers.korelock.api

import com.google.gson.Gson

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.apache.Apache
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

import java.lang.reflect.Type
import java.util.Date

import kotlinx.coroutines.runBlocking

import org.apache.logging.log4j.Logger
import org.joda.time.DateTime
import org.json.JSONException
import org.json.JSONObject

import z9.drivers.korelock.api.om.ActionSchedule
import z9.drivers.korelock.api.om.AutoLockSchedule
import z9.drivers.korelock.api.om.CredentialHolder
import z9.drivers.korelock.api.om.CredentialHolderWithGrants
import z9.drivers.korelock.api.om.Event
import z9.drivers.korelock.api.om.Grant
import z9.drivers.korelock.api.om.HolidaySchedule
import z9.drivers.korelock.api.om.KoreLockJson
import z9.drivers.korelock.api.om.ListMetadata
import z9.drivers.korelock.api.om.ListResult
import z9.drivers.korelock.api.om.Location
import z9.drivers.korelock.api.om.Lock
import z9.drivers.korelock.api.om.LockSettings
import z9.drivers.korelock.api.om.LockWithSettings
import z9.drivers.korelock.api.om.Model
import z9.drivers.korelock.api.om.OauthAuthenticateRequest
import z9.drivers.korelock.api.om.SmartPin
import z9.drivers.korelock.api.om.WebHook
import z9.drivers.korelock.api.om.WeekSchedule
import z9.util.UnobfuscatedLoggerFactory
import z9.webserver.HttpStatusCodeException

/* returns a string encoding the external UUID for the ID fields in REST requests */
fun externalUuidAsId(externalUuid: String): String = "external_uuid:$externalUuid"

/**
 * If this is true, log statements will censor authorization tokens.
 */
const val CENSOR_TOKENS = true

/**
 * Package-level logger shared by every KoreLockApi instance; each message also carries the
 * instance's logPrefix, so output from several instances sharing this logger can still be told
 * apart.
 */
internal val logger: Logger =
    UnobfuscatedLoggerFactory.getLogger(KoreLockApi::class.java, "z9.drivers.korelock.api", "KoreLockApi")

/**
 * The primary constructor takes a ready HttpClient and a base URL. Every request path is formed by
 * appending "/oauth/token" or "/v1/..." to baseUrl, so a trailing slash on baseUrl would put a
 * double slash in every URL. logPrefix defaults to empty, which gives unprefixed log lines.
 */
public class KoreLockApi(private val client: HttpClient, private val baseUrl: String, private val logPrefix: String = "") {

    // Builds its own Apache-backed client, base URL and log prefix from the connection parts.
    // Tokens still have to be obtained through authenticate or installed with
    // setAccessTokenAndRefreshToken before any resource call will carry a real Bearer token.
    constructor(
            host: String,
            port: Int,
            path: String,
            user: String,
            pass: String,
            useSsl: Boolean) : this(buildClient(), buildBaseUrl(host, port, path, useSsl), buildLogPrefix(host))

    // These helpers have to run before the instance exists, because the secondary constructor
    // calls them inside its this(...) delegation. They therefore live in the companion object
    // rather than being instance methods.
    private companion object {

        // Each instance built through the secondary constructor gets its own HttpClient; all the
        // timeouts configured below are in milliseconds.
        private fun buildClient(): HttpClient = HttpClient(Apache) {
            engine {
                // The engine follows redirects itself, so the status checks in this class only
                // ever see the final response.
                followRedirects = true
                // Socket reads and connection setup each give up after 10 s, while waiting for a
                // pooled connection may take up to 20 s; a timeout surfaces as
                // KoreLockApiInvocationException.
                socketTimeout = 10_000
                connectTimeout = 10_000
                connectionRequestTimeout = 20_000
            }
        }

        private fun buildBaseUrl(host: String, port: Int, path: String, useSsl: Boolean): String = if (useSsl) {
            "https://$host${if (port == 443) "" else ":$port"}$path"
        } else {
            "http://$host${if (port == 80) "" else ":$port"}$path"
        }

        // Log messages are prefixed with this.
        private fun buildLogPrefix(host: String): String = "[KoreLock:${host.substring(0, 4)}] "
    }

    // This Gson instance from KoreLockJson serializes every request body and parses every resource
    // response, including the OAuth token request.
    private val gson: Gson = KoreLockJson.buildGson()

    // Bearer token sent with every resource call. All four token fields are @Volatile, so values
    // written by authenticate or refreshToken on one thread are visible to requests made on
    // another.
    @Volatile
    private var accessToken: String? = null

    // Null before any login, after a client_credentials authenticate, or after a failed
    // authenticate; refreshToken(clientId, clientSecret) refuses to run while it is null.
    @Volatile
    private var refreshToken: String? = null

    // Absolute expiry in epoch milliseconds taken from the latest token response. It is null after
    // setAccessTokenAndRefreshToken, and while it is null getAccessToken never warns about expiry.
    @Volatile
    private var accessTokenExpiresAtMillis: Long? = null

    // Callers read this value through getAccessTokenExpiresAtMillisWithSafetyMargin; nothing in
    // this class compares it with the clock.
    @Volatile
    private var accessTokenExpiresAtMillisWithSafetyMargin: Long? = null

    // Each ResourceMetadata pairs a path segment under /v1/ with the element class, used for
    // single-object parses, and a list Type from a TypeToken subclass, used for page parses. For
    // example, getAll on this one first requests /v1/locations?page=1&per_page=50.
    private val resourceForLocation = ResourceMetadata<Location>("locations", Location::class.java, KoreLockApiResourceForLocationClosure().type)

    private val resourceForLock = ResourceMetadata<Lock>("locks", Lock::class.java, KoreLockApiResourceForLockClosure().type)

    // Shares the "locks" path with resourceForLock but adds the "settings" suffix, so get and
    // update address /v1/locks/{id}/settings; getPage, create and delete build their URLs without
    // the suffix.
    private val resourceForLockSettings =
        ResourceMetadata<LockSettings>("locks", LockSettings::class.java, KoreLockApiResourceForLockSettingsClosure().type, "settings")

    private val resourceForCredentialHolder =
        ResourceMetadata<CredentialHolder>("credential_holders", CredentialHolder::class.java, KoreLockApiResourceForCredentialHolderClosure().type)

    private val resourceForWeekSchedule =
        ResourceMetadata<WeekSchedule>("week_schedules", WeekSchedule::class.java, KoreLockApiResourceForWeekScheduleClosure().type)

    private val resourceForHolidaySchedule =
        ResourceMetadata<HolidaySchedule>("holiday_schedules", HolidaySchedule::class.java, KoreLockApiResourceForHolidayScheduleClosure().type)

    private val resourceForActionSchedule =
        ResourceMetadata<ActionSchedule>("action_schedules", ActionSchedule::class.java, KoreLockApiResourceForActionScheduleClosure().type)

    private val resourceForAutoLockSchedule =
        ResourceMetadata<AutoLockSchedule>("auto_lock_schedules", AutoLockSchedule::class.java, KoreLockApiResourceForAutoLockScheduleClosure().type)

    // The resource name itself contains a slash, so listing requests /v1/locks/models with
    // pagination parameters.
    private val resourceForModel = ResourceMetadata<Model>("locks/models", Model::class.java, KoreLockApiResourceForModelClosure().type)

    private val resourceForWebHook = ResourceMetadata<WebHook>("webhooks", WebHook::class.java, KoreLockApiResourceForWebHookClosure().type)

    // Used both as the page size getAll requests and as the upper bound getPage accepts for
    // perPage.
    private val MAX_PER_PAGE = 50

    // When false, getPage sends no page/per_page query and getAll stops after the first response.
    // It is true here, so every list call paginates.
    private val WITH_PAGINATION = true

    // Returns the stored token even after it has expired; expiry only produces a warning, and only
    // when an expiry time is known. Returns null before any token is stored, or after authenticate
    // has cleared the fields and then failed.
    fun getAccessToken(): String? {
        // The volatile field is read once, so the null check and the comparison below both use the
        // same value even if another thread refreshes the token meanwhile.
        val expiresAtMillis = accessTokenExpiresAtMillis
        if (expiresAtMillis != null) {
            val nowMillis = System.currentTimeMillis()
            if (nowMillis > expiresAtMillis) {
                logger.warn("${logPrefix}getAccessToken: accessToken expired at ${DateTime(Date(expiresAtMillis))}")
            }
        }
        return accessToken
    }

    // Builds the header value on each request from the current token; if no token is stored,
    // string interpolation produces "Bearer null".
    private fun getAuthorization(): String {
        return "Bearer ${getAccessToken()}"
    }

    // Fixed mask used by every log helper in this class, so the real Bearer token is never written
    // by them.
    private fun getCensoredAuthorizationForLogging(): String {
        return "Bearer ********"
    }

    fun getRefreshToken(): String? {
        return refreshToken
    }

    // Null until authenticate or refreshToken succeeds, and reset to null by
    // setAccessTokenAndRefreshToken.
    fun getAccessTokenExpiresAtMillisWithSafetyMargin(): Long? {
        return accessTokenExpiresAtMillisWithSafetyMargin
    }

    // Installs tokens obtained elsewhere. Both expiry fields are cleared because no lifetime is
    // supplied, so getAccessToken stops warning and the safety-margin getter returns null until
    // the next authenticate or refreshToken.
    fun setAccessTokenAndRefreshToken(accessToken: String, refreshToken: String) {
        this.accessToken = accessToken
        this.refreshToken = refreshToken
        this.accessTokenExpiresAtMillis = null
        this.accessTokenExpiresAtMillisWithSafetyMargin = null
    }

    // Requests OAuth tokens: the authorization_code grant is used when authorizationCode is given,
    // otherwise client_credentials. On success it stores the access token, the optional refresh
    // token and both expiry times. Transport errors become KoreLockApiInvocationException, a
    // non-200 status becomes HttpStatusCodeException, and malformed or incomplete JSON raises
    // JSONException.
    fun authenticate(clientId: String, clientSecret: String, authorizationCode: String?, redirectUri: String?) {

        // All token state is cleared first, so a failed call leaves the instance with no token at
        // all rather than the previous one.
        accessToken = null
        refreshToken = null
        accessTokenExpiresAtMillis = null
        accessTokenExpiresAtMillisWithSafetyMargin = null

        val client_secret_censored = "********"

        // A non-null authorization code selects the authorization_code grant; null selects
        // client_credentials. Without a redirect URI, the out-of-band URN on the next line is
        // sent.
        val grantType = if (authorizationCode != null) "authorization_code" else "client_credentials"

        val realRedirectUri = redirectUri ?: "urn:ietf:wg:oauth:2.0:oob"

        val request =
            OauthAuthenticateRequest(
                grantType,
                clientId,
                clientSecret,
                realRedirectUri,
                authorizationCode
            )

        // Copy used only for logging: both the client secret slot and the authorization code slot
        // hold the mask, while the remaining fields keep their real values.
        val requestCensored =
            OauthAuthenticateRequest(
                request.grantType,
                request.clientId,
                client_secret_censored,
                request.redirectUri,
                client_secret_censored
            )

        // Only this body, with the real secret, is sent; every log line below uses the censored
        // body instead.
        val requestBody = gson.toJson(request)

        val requestBodyCensored = gson.toJson(requestCensored)

        // The censored body is logged at info only in the authorization_code flow;
        // client_credentials requests appear only through logRequest at trace level.
        if (authorizationCode != null) {
            logger.info("${logPrefix}authenticate: $requestBodyCensored")
        }

        // Blocks the calling thread until the token endpoint answers; the block's last expression,
        // the parsed JSONObject, becomes authenticateResult.
        val authenticateResult: JSONObject = runBlocking {

            val urlString = baseUrl + "/oauth/token"

            logRequest("POST", urlString, null, requestBodyCensored)

            val response =
                try {
                    // Builds the POST by hand with a JSON content type; no Authorization header is
                    // attached to the token request.
                    val httpRequestBuilder = HttpRequestBuilder()
                    httpRequestBuilder.url(urlString)
                    httpRequestBuilder.contentType(ContentType.Application.Json)
                    httpRequestBuilder.setBody(requestBody)
                    httpRequestBuilder.method = HttpMethod.Post
                    client.request(httpRequestBuilder)
                } catch (e: Exception) {
                    // Transport failures are wrapped, so callers can tell them apart from
                    // HttpStatusCodeException raised for a bad status.
                    logger.info("${logPrefix}Unable to invoke $urlString: $e")
                    throw KoreLockApiInvocationException(e)
                }

            // The body is read before the status check, so it is available to logErrors on
            // failure.
            val responseBody: String = response.body()

            // Only 200 counts as success for the token endpoint; any other status, including other
            // 2xx codes, throws.
            if (response.status.value != 200) {
                logErrors("POST", urlString, null, requestBodyCensored, response, responseBody)
                throw HttpStatusCodeException(response.status.value)
            } else {
                logResponse("POST", urlString, null, requestBodyCensored, response, null)
            }

            try {

                // As the last expression of the runBlocking block, the parsed object becomes the
                // block's value; a JSONException is logged with the raw body and then rethrown.
                JSONObject(responseBody)

            } catch (e: JSONException) {

                logger.warn("${logPrefix}authenticate: offending JSON: $responseBody")

                throw e
            }

        }

        val access_token_censored = "********"

        val refresh_token_censored = "********"

        // Masks the token values in the serialized response before trace logging. Each regex
        // replaces everything after access_token":" or refresh_token":" up to the next quote, so
        // "access_token":"abc" becomes "access_token":"********".
        val authenticateResultCensored = authenticateResult.toString()
            .replace(Regex("access_token\":\"[^\"]+"), "access_token\":\"$access_token_censored")
            .replace(Regex("refresh_token\":\"[^\"]+"), "refresh_token\":\"$refresh_token_censored")

        if (logger.isTraceEnabled) logger.trace("${logPrefix}authenticate: $authenticateResultCensored")

        // getString and getInt throw JSONException when a key is absent, so access_token, scope,
        // token_type and expires_in are required, while refresh_token and created_at are optional.
        val access_token = authenticateResult.getString("access_token")

        val refresh_token = if (authenticateResult.has("refresh_token")) authenticateResult.getString("refresh_token") else null

        // An authorization_code exchange that returns no refresh token is rejected. No token has
        // been stored yet at this point, so the instance stays cleared.
        if (authorizationCode != null && refresh_token == null) {
            throw Exception("no 'refresh_token' returned")
        }

        val scope = authenticateResult.getString("scope")

        val created_at = if (authenticateResult.has("created_at")) authenticateResult.getInt("created_at") else null

        val token_type = authenticateResult.getString("token_type")

        val expires_in = authenticateResult.getInt("expires_in")

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}authenticate: Successfully authenticated with scope: '$scope', token_type: $token_type, expires_in: $expires_in")
            logger.debug("${logPrefix}authenticate: Has refresh_token: ${refresh_token != null} (authorization_code flow returns refresh_token, client_credentials does not)")
        }

        if (logger.isTraceEnabled) logger.trace("${logPrefix}authenticate: access_token: $access_token_censored refresh_token: $refresh_token_censored scope: $scope created_at: $created_at token_type: $token_type expires_in: $expires_in")

        accessToken = access_token
        refreshToken = refresh_token
        // expires_in is in seconds; multiplying by 1000L keeps the product in Long, so 3600 gives
        // an expiry 3,600,000 ms after now.
        accessTokenExpiresAtMillis = System.currentTimeMillis() + expires_in * 1000L

        // Treat the token as expiring after 90% of its lifetime
        val ninety_percent_of_expires_in = (expires_in.toDouble() * 0.9).toLong()

        // Worked example: expires_in 3600 gives 3240 s, so this value is now + 3,240,000 ms, 360 s
        // before the real expiry. currentTimeMillis is read a second time here, so the gap between
        // the two fields can differ from exactly 10% by a few milliseconds.
        accessTokenExpiresAtMillisWithSafetyMargin =
            System.currentTimeMillis() + (ninety_percent_of_expires_in * 1000)
    }

    // -------------
    // Authentication

    fun refreshToken(clientId: String, clientSecret: String) {
        // Exchanges the stored refresh token for a new access token using the refresh_token grant.
        // It therefore needs a prior authenticate that returned a refresh token, or a
        // setAccessTokenAndRefreshToken call.
        if (refreshToken == null) {
            throw IllegalStateException("refreshToken is null")
        }
        // The same out-of-band redirect URI that authenticate sends by default.
        val redirectUri = "urn:ietf:wg:oauth:2.0:oob"
        val secretCensored = "********"
        val request = OauthAuthenticateRequest(
            grantType = "refresh_token",
            clientId = clientId,
            clientSecret = clientSecret,
            redirectUri = redirectUri,
            refreshToken = refreshToken
        )
        // Censor secrets
        val requestCensored = OauthAuthenticateRequest(
            grantType = request.grantType,
            clientId = request.clientId,
            clientSecret = secretCensored,
            redirectUri = request.redirectUri,
            refreshToken = secretCensored
        )

        val requestBody = gson.toJson(request)
        val requestBodyCensored = gson.toJson(requestCensored)

        // Follows the same flow as authenticate: POST without an Authorization header, 200
        // required, and the parsed JSONObject as the block's value.
        val responseJson = runBlocking {
            val urlString = "$baseUrl/oauth/token"
            logRequest("POST", urlString, null, requestBodyCensored)
            val response: HttpResponse
            try {
                // The builder sets the same URL as urlString and sends only the JSON body.
                response = client.post {
                    url("$baseUrl/oauth/token")
                    contentType(ContentType.Application.Json)
                    setBody(requestBody)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $e")
                throw KoreLockApiInvocationException(e)
            }
            if (response.status.value != 200) {
                val responseBody = response.body<String>()
                logErrors("POST", urlString, null, requestBodyCensored, response, responseBody)
                throw HttpStatusCodeException(response.status.value)
            }
            val responseBody = response.body<String>()
            logResponse("POST", urlString, null, requestBodyCensored, response, null)
            try {
                JSONObject(responseBody)
            } catch (e: JSONException) {
                logger.warn("${logPrefix}refreshToken: offending JSON: $responseBody")
                throw e
            }
        }

        // Censor secrets
        val responseJsonCensored = responseJson.toString()
            .replace(Regex("access_token\":\"[^\"]+"), "access_token\":\"$secretCensored")
            .replace(Regex("refresh_token\":\"[^\"]+"), "refresh_token\":\"$secretCensored")
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}refreshToken: $responseJsonCensored")
        }
        val access_token = responseJson.getString("access_token")
        // A refresh response may leave out refresh_token; that case is only warned about, and the
        // existing refresh token is kept below.
        val refresh_token = if (responseJson.has("refresh_token")) responseJson.getString("refresh_token") else null
        if (refresh_token == null) {
            logger.warn("${logPrefix}refreshToken: no 'refresh_token'")
        }
        val scope = responseJson.getString("scope")
        val created_at = if (responseJson.has("created_at")) responseJson.getInt("created_at") else null
        val token_type = responseJson.getString("token_type")
        val expires_in = responseJson.getInt("expires_in")
        if (logger.isTraceEnabled) {
            logger.trace("${logPrefix}refreshToken: access_token: $secretCensored refresh_token: $secretCensored scope: $scope created_at: $created_at token_type: $token_type expires_in: $expires_in")
        }

        // Apply the tokens
        accessToken = access_token
        // Keeps the previous refresh token when the response has none, so later refreshes still
        // have a token to send.
        refreshToken = refresh_token ?: refreshToken
        accessTokenExpiresAtMillis = System.currentTimeMillis() + expires_in*1000
        // expires_in*0.9 is a Double that toLong truncates: 7200 gives 6480 and 7205 gives 6484.
        val ninetyPercentOfExpiresIn = (expires_in*0.9).toLong()
        accessTokenExpiresAtMillisWithSafetyMargin = System.currentTimeMillis() + ninetyPercentOfExpiresIn*1000
    }

    // -------------
    // Location

    data class ResourceMetadata<T>(val resourceName: String, val clazz: Class<T>, val listType: Type, val suffix: String? = null)

    fun getAllLocation(): ArrayList<Location> {
        return getAll(resourceForLocation)
    }

    // Returns null when the server answers 404 for this id; any other non-200 status throws
    // HttpStatusCodeException.
    fun getLocation(id: String): Location? {
        return get(resourceForLocation, id)
    }

    // Uses external_uuid:<uuid> as the path id, so uuid abc requests
    // /v1/locations/external_uuid:abc.
    fun getLocationByExternalUuid(externalUuid: String): Location? {
        val id = externalUuidAsId(externalUuid)
        return get(resourceForLocation, id)
    }

    // A body that already carries an id is rejected before any request; the returned object is
    // parsed from the server's 201 response body.
    fun createLocation(o: Location): Location {
        if (o.id != null) throw IllegalArgumentException("id must be null to create")
        // Note: External UUID is optional, consequently we accept null value
        return create(resourceForLocation, o)
    }

    // The id travels only in the URL path; a body that also carries an id is rejected before any
    // request.
    fun updateLocation(id: String, o: Location): Location {
        if (o.id != null) throw IllegalArgumentException("id must be null to update")
        return update(resourceForLocation, id, o)
    }

    // o.externalUuid may be null or equal to externalUuid; any other value throws before a request
    // is sent.
    fun updateLocationByExternalUuid(externalUuid: String, o: Location): Location {
        if (o.externalUuid != null && o.externalUuid != externalUuid) throw IllegalArgumentException("externalUuid=$externalUuid does not match o.externalUuid=${o.externalUuid}")
        val id = externalUuidAsId(externalUuid)
        return update(resourceForLocation, id, o)
    }

    // Any non-200 status, 404 included, makes delete throw HttpStatusCodeException.
    fun deleteLocation(id: String) {
        delete(resourceForLocation, id)
    }

    fun deleteLocationByExternalUuid(externalUuid: String) {
        val id = externalUuidAsId(externalUuid)
        delete(resourceForLocation, id)
    }

    // -------------
    // Lock

    fun getAllLock(): ArrayList<Lock> {
        return getAll(resourceForLock)
    }

    fun getLock(id: String): Lock? {
        val result = get(resourceForLock, id)
        if (logger.isTraceEnabled) logger.trace("${logPrefix}getLock($id): $result")
        return result
    }

    fun createLock(o: Lock): Lock {
        if (o.id != null) throw IllegalArgumentException("id must be null to create")
        return create(resourceForLock, o)
    }

    // Both id and serialNumber must be null in the body; if either is set, the call throws before
    // any request.
    fun updateLock(id: String, o: Lock): Lock {
        if (o.id != null) throw IllegalArgumentException("id must be null to update: $o")
        if (o.serialNumber != null) throw IllegalArgumentException("serialNumber must be null to update: $o")
        return update(resourceForLock, id, o)
    }

    fun deleteLock(id: String) {
        delete(resourceForLock, id)
    }

    // -------------
    // Lock Settings

    fun getLockSettings(id: String): LockSettings? {
        // Goes through the settings suffix, so it reads /v1/locks/{id}/settings and returns null
        // on 404.
        return get(resourceForLockSettings, id)
    }

    // PUTs to /v1/locks/{id}/settings; unlike the other update methods, no id check is made on the
    // body.
    fun updateLockSettings(id: String, o: LockSettings): LockSettings {
        return update(resourceForLockSettings, id, o)
    }

    // Makes one settings GET per lock after listing all locks, so n locks cost n settings requests
    // on top of the list pages. A lock whose settings answer 404 makes the !! throw
    // NullPointerException.
    fun getAllLockWithSettings(): ArrayList<LockWithSettings> {
        return ArrayList(getAllLock().map { lock ->
            val settings = getLockSettings(lock.id!!)!!
            LockWithSettings(lock, settings)
        })
    }

    // Returns null only when the lock itself is missing. If the lock exists but its settings
    // answer 404, settings!! throws NullPointerException.
    fun getLockWithSettings(id: String): LockWithSettings? {
        val lock = getLock(id) ?: return null
        if (logger.isTraceEnabled) logger.trace("${logPrefix}getLockWithSettings($id): lock: $lock")
        val settings = getLockSettings(id)
        if (logger.isTraceEnabled) logger.trace("${logPrefix}getLockWithSettings($id): settings: $settings")
        return LockWithSettings(lock, settings!!)
    }

    // Creates the lock, then writes the settings to the new lock's server id. If the settings
    // update fails, the new lock stays on the server and the exception propagates.
    fun createLockWithSettings(o: LockWithSettings): LockWithSettings {
        val lock = createLock(o.lock)
        val settings = updateLockSettings(lock.id!!, o.settings)
        return LockWithSettings(lock, settings)
    }

    // Updates the lock and then its settings; if the second call fails, the lock update has
    // already been applied.
    fun updateLockWithSettings(id: String, o: LockWithSettings): LockWithSettings {
        val lock = updateLock(id, o.lock)
        val settings = updateLockSettings(id, o.settings)
        return LockWithSettings(lock, settings)
    }

    // Sends only the lock DELETE; no separate request is made for the settings.
    fun deleteLockWithSettings(id: String) {
        deleteLock(id)
    }

    // Sends a PUT with no body to /v1/locks/{lockId}/unlock. Only status 200 counts as success,
    // and the response body is read just for trace logging.
    fun unlock(lockId: String) {
        runBlocking {
            val urlString = "$baseUrl/v1/locks/$lockId/unlock"
            val auth = getAuthorization()
            logRequest("PUT", urlString, auth, null)
            val r = try {
                client.put(urlString) {
                    header("Authorization", auth)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $e")
                throw KoreLockApiInvocationException(e)
            }
            if (r.status.value != 200) {
                val responseBody: String = r.body()
                logErrors("PUT", urlString, auth, null, r, responseBody)
                throw HttpStatusCodeException(r.status.value)
            }
            val responseBody: String? = r.body()
            logResponse("PUT", urlString, auth, null, r, responseBody)
        }
    }

    // Same flow as unlock, but against the /lock endpoint of the same lock path.
    fun lock(lockId: String) {
        runBlocking {
            val urlString = "$baseUrl/v1/locks/$lockId/lock"
            val auth = getAuthorization()
            logRequest("PUT", urlString, auth, null)
            val r = try {
                client.put(urlString) {
                    header("Authorization", auth)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $e")
                throw KoreLockApiInvocationException(e)
            }
            if (r.status.value != 200) {
                val responseBody: String = r.body()
                logErrors("PUT", urlString, auth, null, r, responseBody)
                throw HttpStatusCodeException(r.status.value)
            }
            val responseBody: String? = r.body()
            logResponse("PUT", urlString, auth, null, r, responseBody)
        }
    }

    //
    // (credential) holder
    //

    fun getAllCredentialHolder(): ArrayList<CredentialHolder> = getAll(resourceForCredentialHolder)

    /** @return null if id doesn't map to a KoreLock credential holder */
    fun getCredentialHolder(id: String): CredentialHolder? {
        val result = get(resourceForCredentialHolder, id)
        if (result == null && logger.isTraceEnabled) logger.trace("${logPrefix}getCredentialHolder: no CredentialHolder with id=$id")
        return result
    }

    // Resolves the holder through an external_uuid: path id; on 404 it returns null and logs that
    // at trace level.
    fun getCredentialHolderByExternalUuid(externalUuid: String): CredentialHolder? {
        val id = externalUuidAsId(externalUuid)
        val result = get(resourceForCredentialHolder, id)
        if (result == null && logger.isTraceEnabled) logger.trace("${logPrefix}getCredentialHolder: no CredentialHolder with id=$id")
        return result
    }

    fun createCredentialHolder(o: CredentialHolder): CredentialHolder {
        if (o.id != null) throw IllegalArgumentException("id must be null to create")
        return create(resourceForCredentialHolder, o)
    }

    fun updateCredentialHolder(id: String, o: CredentialHolder): CredentialHolder {
        if (o.id != null) throw IllegalArgumentException("id must be null to update")
        return update(resourceForCredentialHolder, id, o)
    }

    fun updateCredentialHolderByExternalUuid(externalUuid: String, o: CredentialHolder): CredentialHolder {
        if (o.externalUuid != null && o.externalUuid != externalUuid) {
            throw IllegalArgumentException("externalUuid=$externalUuid does not match o.externalUuid=${o.externalUuid}")
        }
        val id = externalUuidAsId(externalUuid)
        return update(resourceForCredentialHolder, id, o)
    }

    // Issues only the holder DELETE; deleteCredentialHolderWithGrants is the variant that removes
    // the holder's grants first.
    fun deleteCredentialHolder(id: String): Unit {
        return delete(resourceForCredentialHolder, id)
    }

    fun deleteCredentialHolderByExternalUuid(externalUuid: String): Unit {
        val id = externalUuidAsId(externalUuid)
        return delete(resourceForCredentialHolder, id)
    }

    // The week, holiday, action and auto-lock schedule methods below follow the location pattern:
    // create and update reject a body id, ByExternalUuid variants use external_uuid: path ids and
    // check that externalUuid matches, and get returns null on 404.
    fun getAllWeekSchedule(): ArrayList<WeekSchedule> {
        return getAll(resourceForWeekSchedule)
    }

    fun getWeekSchedule(id: String): WeekSchedule? {
        return get(resourceForWeekSchedule, id)
    }

    fun getWeekScheduleByExternalUuid(externalUuid: String): WeekSchedule? {
        val id = externalUuidAsId(externalUuid)
        return get(resourceForWeekSchedule, id)
    }

    fun createWeekSchedule(o: WeekSchedule): WeekSchedule {
        if (o.id != null) throw IllegalArgumentException("id must be null to create")
        return create(resourceForWeekSchedule, o)
    }

    fun updateWeekSchedule(id: String, o: WeekSchedule): WeekSchedule {
        if (o.id != null) throw IllegalArgumentException("id must be null to update")
        return update(resourceForWeekSchedule, id, o)
    }

    fun updateWeekScheduleByExternalUuid(externalUuid: String, o: WeekSchedule): WeekSchedule {
        if (o.externalUuid != null && o.externalUuid != externalUuid) throw IllegalArgumentException("externalUuid=${externalUuid} does not match o.externalUuid=${o.externalUuid}")
        val id = externalUuidAsId(externalUuid)
        return update(resourceForWeekSchedule, id, o)
    }

    fun deleteWeekSchedule(id: String): Unit {
        return delete(resourceForWeekSchedule, id)
    }

    fun deleteWeekScheduleByExternalUuid(externalUuid: String): Unit {
        val id = externalUuidAsId(externalUuid)
        return delete(resourceForWeekSchedule, id)
    }

    fun getAllHolidaySchedule(): ArrayList<HolidaySchedule> {
        return getAll(resourceForHolidaySchedule)
    }

    fun getHolidaySchedule(id: String): HolidaySchedule? {
        return get(resourceForHolidaySchedule, id)
    }

    fun getHolidayScheduleByExternalUuid(externalUuid: String): HolidaySchedule? {
        val id = externalUuidAsId(externalUuid)
        return get(resourceForHolidaySchedule, id)
    }

    fun createHolidaySchedule(o: HolidaySchedule): HolidaySchedule {
        if (o.id != null) throw IllegalArgumentException("id must be null to create")
        return create(resourceForHolidaySchedule, o)
    }

    fun updateHolidaySchedule(id: String, o: HolidaySchedule): HolidaySchedule {
        if (o.id != null) throw IllegalArgumentException("id must be null to update")
        return update(resourceForHolidaySchedule, id, o)
    }

    fun updateHolidayScheduleByExternalUuid(externalUuid: String, o: HolidaySchedule): HolidaySchedule {
        if (o.externalUuid != null && o.externalUuid != externalUuid) throw IllegalArgumentException("externalUuid=${externalUuid} does not match o.externalUuid=${o.externalUuid}")
        val id = externalUuidAsId(externalUuid)
        return update(resourceForHolidaySchedule, id, o)
    }

    fun deleteHolidaySchedule(id: String): Unit {
        return delete(resourceForHolidaySchedule, id)
    }

    fun deleteHolidayScheduleByExternalUuid(externalUuid: String): Unit {
        val id = externalUuidAsId(externalUuid)
        return delete(resourceForHolidaySchedule, id)
    }

    fun getAllActionSchedule(): ArrayList<ActionSchedule> {
        return getAll(resourceForActionSchedule)
    }

    fun getActionSchedule(id: String): ActionSchedule? {
        return get(resourceForActionSchedule, id)
    }

    fun getActionScheduleByExternalUuid(externalUuid: String): ActionSchedule? {
        val id = externalUuidAsId(externalUuid)
        return get(resourceForActionSchedule, id)
    }

    fun createActionSchedule(o: ActionSchedule): ActionSchedule {
        if (o.id != null) throw IllegalArgumentException("id must be null to create")
        return create(resourceForActionSchedule, o)
    }

    fun updateActionSchedule(id: String, o: ActionSchedule): ActionSchedule {
        if (o.id != null) throw IllegalArgumentException("id must be null to update")
        return update(resourceForActionSchedule, id, o)
    }

    fun updateActionScheduleByExternalUuid(externalUuid: String, o: ActionSchedule): ActionSchedule {
        if (o.externalUuid != null && o.externalUuid != externalUuid) throw IllegalArgumentException("externalUuid=${externalUuid} does not match o.externalUuid=${o.externalUuid}")
        val id = externalUuidAsId(externalUuid)
        return update(resourceForActionSchedule, id, o)
    }

    fun deleteActionSchedule(id: String): Unit {
        return delete(resourceForActionSchedule, id)
    }

    fun deleteActionScheduleByExternalUuid(externalUuid: String): Unit {
        val id = externalUuidAsId(externalUuid)
        return delete(resourceForActionSchedule, id)
    }

    fun getAllAutoLockSchedule(): ArrayList<AutoLockSchedule> {
        return getAll(resourceForAutoLockSchedule)
    }

    fun getAutoLockSchedule(id: String): AutoLockSchedule? {
        return get(resourceForAutoLockSchedule, id)
    }

    fun getAutoLockScheduleByExternalUuid(externalUuid: String): AutoLockSchedule? {
        val id = externalUuidAsId(externalUuid)
        return get(resourceForAutoLockSchedule, id)
    }

    fun createAutoLockSchedule(o: AutoLockSchedule): AutoLockSchedule {
        if (o.id != null) throw IllegalArgumentException("id must be null to create")
        return create(resourceForAutoLockSchedule, o)
    }

    fun updateAutoLockSchedule(id: String, o: AutoLockSchedule): AutoLockSchedule {
        if (o.id != null) throw IllegalArgumentException("id must be null to update")
        return update(resourceForAutoLockSchedule, id, o)
    }

    fun updateAutoLockScheduleByExternalUuid(externalUuid: String, o: AutoLockSchedule): AutoLockSchedule {
        if (o.externalUuid != null && o.externalUuid != externalUuid) throw IllegalArgumentException("externalUuid=${externalUuid} does not match o.externalUuid=${o.externalUuid}")
        val id = externalUuidAsId(externalUuid)
        return update(resourceForAutoLockSchedule, id, o)
    }

    fun deleteAutoLockSchedule(id: String): Unit {
        return delete(resourceForAutoLockSchedule, id)
    }

    fun deleteAutoLockScheduleByExternalUuid(externalUuid: String): Unit {
        val id = externalUuidAsId(externalUuid)
        return delete(resourceForAutoLockSchedule, id)
    }

    /*
    Grant Resource
     */

    private fun buildResourceForGrant(credentialHolderId: String): ResourceMetadata<Grant> {
        // Grant paths are nested under their holder, so a new ResourceMetadata is built on each
        // call; holder 12 gives /v1/credential_holders/12/grants.
        return ResourceMetadata("credential_holders/${credentialHolderId}/grants", Grant::class.java, KoreLockApiBuildResourceForGrantClosure().type)
    }

    private fun buildResourceForGrantByExternalUuid(credentialHolderExternalUuid: String): ResourceMetadata<Grant> {
        // Only the holder is addressed by external UUID, as in
        // credential_holders/external_uuid:abc/grants; grant ids in the path are still server ids.
        val credentialHolderId = externalUuidAsId(credentialHolderExternalUuid)

        return ResourceMetadata("credential_holders/${credentialHolderId}/grants", Grant::class.java, KoreLockApiBuildResourceForGrantByExternalUuidClosure().type)
    }

    fun getAllGrant(credentialHolderId: String): ArrayList<Grant> {
        return getAll(buildResourceForGrant(credentialHolderId))
    }

    fun getAllGrantByExternalUuid(credentialHolderExternalUuid: String): ArrayList<Grant> {
        return getAll(buildResourceForGrantByExternalUuid(credentialHolderExternalUuid))
    }

    fun getGrant(credentialHolderId: String, id: String): Grant? {
        return get(buildResourceForGrant(credentialHolderId), id)
    }

    fun createGrant(credentialHolderId: String, o: Grant): Grant {
        if (o.id != null) throw IllegalArgumentException("id must be null to create")
        return create(buildResourceForGrant(credentialHolderId), o)
    }

    fun updateGrant(credentialHolderId: String, id: String, o: Grant): Grant {
        if (o.id != null) throw IllegalArgumentException("id must be null to update")
        return update(buildResourceForGrant(credentialHolderId), id, o)
    }

    fun deleteGrant(credentialHolderId: String, id: String): Unit {
        return delete(buildResourceForGrant(credentialHolderId), id)
    }

    // Deletes a grant by its server id, under a holder addressed by external UUID.
    fun deleteGrantByExternalUuid(credentialHolderExternalUuid: String, id: String): Unit {
        return delete(buildResourceForGrantByExternalUuid(credentialHolderExternalUuid), id)
    }

    /*
    CredentialHolderWithGrants Resource
     */

    fun getAllCredentialHolderWithGrants(): ArrayList<CredentialHolderWithGrants> {
        // After listing all holders, makes one getAllGrant call per holder; a holder without an id
        // makes the !! throw.
        val credentialHolders = getAllCredentialHolder()
        val result = ArrayList<CredentialHolderWithGrants>()
        for (credentialHolder in credentialHolders) {
            result.add(CredentialHolderWithGrants(credentialHolder, getAllGrant(credentialHolder.id!!)))
        }
        return result
    }

    fun getCredentialHolderWithGrants(id: String): CredentialHolderWithGrants? {
        // When the holder is missing, the run block logs at trace level and returns null from the
        // whole function.
        val credentialHolder = getCredentialHolder(id) ?: run {
            if (logger.isTraceEnabled) logger.trace("${logPrefix}getCredentialHolderWithGrants: no CredentialHolder with id=${id}")
            return null
        }
        return CredentialHolderWithGrants(credentialHolder, getAllGrant(credentialHolder.id!!))
    }

    fun getCredentialHolderWithGrantsByExternalUuid(externalUuid: String): CredentialHolderWithGrants? {
        val credentialHolder = getCredentialHolderByExternalUuid(externalUuid) ?: run {
            if (logger.isTraceEnabled) logger.trace("${logPrefix}getCredentialHolderWithGrants: no CredentialHolder with externalUuid=${externalUuid}")
            return null
        }
        // Once the holder is found by external UUID, its grants are fetched through its server id.
        return CredentialHolderWithGrants(credentialHolder, getAllGrant(credentialHolder.id!!))
    }

    // Creates the holder first, then each grant under the new server id, appending each server
    // response to result.grants. If one grant fails, the holder and any grants already created
    // stay on the server and the exception propagates.
    fun createCredentialHolderWithGrants(o: CredentialHolderWithGrants): CredentialHolderWithGrants {
        val credentialHolder = createCredentialHolder(o.credentialHolder)
        val result = CredentialHolderWithGrants(credentialHolder)
        // grants are created one by one under the newly created credential holder
        for (grant in o.grants) result.grants.add(createGrant(credentialHolder.id!!, grant))
        return result
    }

    // Updates the holder's fields, then reconciles the server's grants against o.grants. The
    // returned object lists the kept grants followed by the newly created ones.
    fun updateCredentialHolderWithGrants(id: String, o: CredentialHolderWithGrants): CredentialHolderWithGrants {
        val updated = updateCredentialHolder(id, o.credentialHolder)
        val result = CredentialHolderWithGrants(updated)
        updateCredentialHolderWithGrants(id, o, result)

        return result
    }

    fun updateCredentialHolderWithGrantsByExternalUuid(externalUuid: String, o: CredentialHolderWithGrants): CredentialHolderWithGrants {
        val updated = updateCredentialHolderByExternalUuid(externalUuid, o.credentialHolder)
        // The server id from the update response drives the grant reconciliation, because the
        // grant helpers address holders by server id.
        val id = updated.id!!
        val result = CredentialHolderWithGrants(updated)
        updateCredentialHolderWithGrants(id, o, result)

        return result
    }

    // Grants are matched by value: cloneWithNullId copies are compared through HashSet equality,
    // so ids never decide a match. Example: the server has A (id 1) and B (id 2) and the request
    // holds B and C; A goes to toRemove, B to toKeep and C to toAdd. Deletes run before creates,
    // so result gets B with its server id, then the created C.
    private fun updateCredentialHolderWithGrants(id: String, o: CredentialHolderWithGrants, result: CredentialHolderWithGrants) {
        val existingGrants = getAllGrant(id)  // grants present in the server
        val existingGrantsSet: HashSet<Grant> = HashSet(existingGrants.map { it.cloneWithNullId() })  // grants present in the server
        val updatedGrantsSet: HashSet<Grant> = HashSet(o.grants.map { it.cloneWithNullId() })  // grants requested by client

        val toAdd: ArrayList<Grant> = ArrayList<Grant>()
        val toRemove: ArrayList<Grant> = ArrayList<Grant>()
        val toKeep: ArrayList<Grant> = ArrayList<Grant>()

        for (grant in existingGrants) {
            if (updatedGrantsSet.contains(grant.cloneWithNullId())) {  // check only the value fields
                if (logger.isTraceEnabled) logger.trace("${logPrefix}updateCredentialHolderWithGrants: in existingGrants, toKeep: $grant")
                toKeep.add(grant)
            } else {
                if (logger.isTraceEnabled) logger.trace("${logPrefix}updateCredentialHolderWithGrants: not in updatedGrantsSet, toRemove: $grant")
                toRemove.add(grant)
            }
        }

        result.grants.addAll(toKeep)  // grants already on the server that stay unchanged

        // Walks the request list rather than a set, so two identical requested grants that are
        // absent from the server are both created.
        for (grant in o.grants) {
            if (!existingGrantsSet.contains(grant.cloneWithNullId())) {  // new grant requested by client
                if (logger.isTraceEnabled) logger.trace("${logPrefix}updateCredentialHolderWithGrants: not in existingGrants, toAdd: $grant")
                toAdd.add(grant)
            }
        }

        // Removals run before creations; any failing call propagates at once, and the deletes or
        // creates already made stay on the server.
        for (grant in toRemove) {
            deleteGrant(id, grant.id!!)
        }

        for (grant in toAdd) {
            val grantResult = createGrant(id, grant)
            result.grants.add(grantResult)
        }

    }

    // Deletes every grant under the holder, then the holder itself; a failure stops the sequence
    // with the earlier deletions kept.
    fun deleteCredentialHolderWithGrants(id: String) {
        for (grant in getAllGrant(id)) {
            deleteGrant(id, grant.id!!)
        }
        deleteCredentialHolder(id)
    }

    // Same sequence, addressed by external UUID throughout; the grant ids come from the listing.
    fun deleteCredentialHolderWithGrantsByExternalUuid(externalUuid: String) {
        for (grant in getAllGrantByExternalUuid(externalUuid)) {
            deleteGrantByExternalUuid(externalUuid, grant.id!!)
        }
        deleteCredentialHolderByExternalUuid(externalUuid)
   }

    // SmartPin
    private fun buildResourceForSmartPin(lockId: String): ResourceMetadata<SmartPin> {
        // SmartPins are nested under a lock, at /v1/locks/{lockId}/smart_pins.
        return ResourceMetadata("locks/$lockId/smart_pins", SmartPin::class.java, KoreLockApiBuildResourceForSmartPinClosure().type)
    }
    fun getAllSmartPin(lockId: String): ArrayList<SmartPin> {
        return getAll(buildResourceForSmartPin(lockId))
    }
    fun getSmartPin(lockId: String, id: String): SmartPin? {
        return get(buildResourceForSmartPin(lockId), id)
    }
    fun createSmartPin(lockId: String, o: SmartPin): SmartPin {
        if (o.id != null) throw IllegalArgumentException("id must be null to create")
        return create(buildResourceForSmartPin(lockId), o)
    }
    fun updateSmartPin(lockId: String, id: String, o: SmartPin): SmartPin {
        if (o.id != null) throw IllegalArgumentException("id must be null to update")
        return update(buildResourceForSmartPin(lockId), id, o)
    }
    fun deleteSmartPin(lockId: String, id: String) {
        delete(buildResourceForSmartPin(lockId), id)
    }

    // Event
    private fun buildResourceForEvent(lockId: String):ResourceMetadata<Event> {
        // Events are nested under a lock; only listing, single pages and single reads are offered.
        return ResourceMetadata("locks/$lockId/events", Event::class.java, KoreLockApiBuildResourceForEventClosure().type)
    }

    fun getAllEvent(lockId: String): ArrayList<Event> {
        return getAll(buildResourceForEvent(lockId))
    }
    // Exposes one page directly; perPage must lie in 1..50, or getPage throws
    // IllegalArgumentException before any request.
    fun getPageEvent(lockId: String, page:Int, perPage:Int): ListResult<Event> {
        return getPage(buildResourceForEvent(lockId), page, perPage)
    }
    fun getEvent(lockId: String, id: String): Event? {
        return get(buildResourceForEvent(lockId), id)
    }

    fun getAllModel(): ArrayList<Model> {
        return getAll(resourceForModel)
    }

    fun getAllWebHook(): ArrayList<WebHook> {
        return getAll(resourceForWebHook)
    }
    fun createWebHook(o: WebHook): WebHook {
        if (o.id != null) throw IllegalArgumentException("id must be null to create")
        return create(resourceForWebHook, o)
    }
    fun deleteWebHook(id:String) {
        delete(resourceForWebHook, id)
    }

    // Requests pages 1, 2, 3 and so on, 50 items each, appending their items until a page's
    // metadata reports hasMoreItems false. If page 3 is the first such page, three requests are
    // made. Any failing page throws, and the items collected so far are discarded.
    private fun <T> getAll(resource: ResourceMetadata<T>): ArrayList<T> {
        val result: ArrayList<T> = ArrayList<T>()
        val perPage = MAX_PER_PAGE
        var page = 1
        while (true) {
            val pageResult = getPage(resource, page, perPage)
            if (logger.isTraceEnabled) logger.trace("${logPrefix}getAll(${resource.resourceName}): page $page: metadata: ${pageResult.metadata}")
            result.addAll(pageResult.items)
            if (!WITH_PAGINATION) break
            if (!pageResult.metadata.hasMoreItems) break
            page++
        }
        return result
    }

    private fun <T> getPage(resource: ResourceMetadata<T>, page: Int, perPage: Int): ListResult<T> {
        // A perPage outside 1..50 is rejected; page is not range-checked.
        if (perPage < 1 || perPage > MAX_PER_PAGE) throw IllegalArgumentException("perPage out of bounds: $perPage")
        return runBlocking {
            var paginationParams: String
            if (WITH_PAGINATION) {
                paginationParams = "?page=$page&per_page=$perPage"
            } else {
                paginationParams = ""
            }
            // Example: page 2 with perPage 50 on resourceForLock gives
            // baseUrl/v1/locks?page=2&per_page=50; a suffix in the metadata is never used here.
            val urlString = "$baseUrl/v1/${resource.resourceName}$paginationParams"
            val authorization = getAuthorization()
            logRequest("GET", urlString, authorization, null)
            val r: HttpResponse = try {
                client.prepareGet {
                    url(urlString)
                    header("Authorization", authorization)
                }.execute()
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $e")
                throw KoreLockApiInvocationException(e)
            }
            if (r.status.value != 200) {
                val responseBody = r.body<String>()
                logErrors("GET", urlString, authorization, null, r, responseBody)
                throw HttpStatusCodeException(r.status.value)
            } else {
                val jsonBody = r.body<String>()

                logResponse("GET", urlString, authorization, null, r, jsonBody)

                if (logger.isTraceEnabled) logger.trace("${logPrefix}getPage(${resource.resourceName}): jsonBody: $jsonBody")

                // The body must be an object with an "items" array and a "metadata" object;
                // getJSONArray and getJSONObject throw JSONException otherwise.
                val jsonObject = JSONObject(jsonBody)
                val itemsJsonArray = jsonObject.getJSONArray("items")
                val metadataJsonObject = jsonObject.getJSONObject("metadata")

                val itemsJson = itemsJsonArray.toString()
                val metadataJson = metadataJsonObject.toString()

                if (logger.isTraceEnabled) logger.trace("${logPrefix}getPage(${resource.resourceName}): itemsJson: $itemsJson")
                if (logger.isTraceEnabled) logger.trace("${logPrefix}getPage(${resource.resourceName}): metadataJson: $metadataJson")

                // Gson needs the full ArrayList<T> type from the TypeToken subclass, because T is
                // erased at runtime; resource.clazz alone could not produce typed elements.
                val items: ArrayList<T> = gson.fromJson(itemsJson, resource.listType)
                val metadata = gson.fromJson(metadataJson, ListMetadata::class.java)

                // The labelled return leaves only the runBlocking lambda, making the ListResult
                // its value and thus the method's result.
                return@runBlocking ListResult<T>(items, metadata)
            }
        }
    }

    // Reads one resource: 404 yields null, any other non-200 status throws
    // HttpStatusCodeException, and 200 parses the body into resource.clazz.
    private fun <T : Any> get(
        resource: ResourceMetadata<T>,
        id: String,
    ): T? {
        // Example: resourceForLockSettings with id 7 gives baseUrl/v1/locks/7/settings; without a
        // suffix, orEmpty appends nothing.
        val urlString = "$baseUrl/v1/${resource.resourceName}/$id" + (resource.suffix?.let { "/$it" }.orEmpty())

        val authorization = getAuthorization()

        logRequest("GET", urlString, authorization, null)

        val response =
            try {
                // Only the call itself is wrapped here; each branch below opens its own
                // runBlocking to read the body.
                runBlocking {
                    client.prepareGet {
                        url(urlString)

                        header("Authorization", authorization)
                    }.execute()
                }
            } catch (exception: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $exception")
                throw KoreLockApiInvocationException(exception)
            }

        when {
            // Received a 404 - not found
            response.status.value == 404 -> {
                // The 404 body is still read, so logErrors can report it at warn level before null
                // is returned.
                runBlocking {
                    val responseBody = response.body<String>()

                    logErrors("GET", urlString, authorization, null, response, responseBody)
                }

                if (logger.isDebugEnabled) {
                    logger.debug("${logPrefix}get(${resource.resourceName}): not found: $id")
                }

                return null
            }

            // Received anything other than a 200 - OK
            response.status.value != 200 -> {
                runBlocking {
                    val responseBody = response.body<String>()

                    logErrors("GET", urlString, authorization, null, response, responseBody)
                }

                throw HttpStatusCodeException(response.status.value)
            }

            // Received a 200 - OK
            else -> {
                val jsonBody =
                    runBlocking {
                        response.body<String>()
                    }

                logResponse("GET", urlString, authorization, null, response, jsonBody)

                if (logger.isTraceEnabled) {
                    logger.trace("${logPrefix}get(${resource.resourceName}): jsonBody: $jsonBody")
                }

                // Parse failures are logged together with the raw body and rethrown unchanged.
                try {
                    // Parse the response body as JSON
                    return gson.fromJson(jsonBody, resource.clazz)
                } catch (exception: Exception) {
                    logger.warn("${logPrefix}get(${resource.resourceName}): offending JSON: $jsonBody")
                    throw exception
                }
            }
        }
    }

    // Logs only when trace is enabled. The header is always shown as the fixed mask, and a null or
    // blank body is not printed.
    private fun logRequest(
        method: String,
        urlString: String,
        authorization: String?,
        requestBody: String?,
    ) {
        if (!logger.isTraceEnabled) return

        val authorizationToLog = getCensoredAuthorizationForLogging()

        logger.trace("${logPrefix}invoking $method on $urlString${if (authorizationToLog != null) ", authorization: $authorizationToLog" else ""}")

        if (!requestBody.isNullOrBlank()) {
            logger.trace("$logPrefix requestBody: $requestBody")
        }
    }

    // Logs only when trace is enabled; of the response headers, only X-Request-Id is printed.
    private fun logResponse(
        method: String,
        urlString: String,
        authorization: String?,
        requestBody: String?,
        r: HttpResponse,
        responseBody: String?,
    ) {
        if (!logger.isTraceEnabled) return

        val authorizationToLog = getCensoredAuthorizationForLogging()

        logger.trace("${logPrefix}received status code ${r.status.value} invoking $method on $urlString" + if (authorizationToLog != null) ", authorization: $authorizationToLog" else "")

        if (!requestBody.isNullOrBlank()) {
            logger.trace("$logPrefix requestBody: $requestBody")
        }

        if (!responseBody.isNullOrBlank()) {
            logger.trace("$logPrefix responseBody: $responseBody")
        }

        r.headers.forEach { key, values ->
            if (key.equals("X-Request-Id", ignoreCase = true)) {
                logger.trace("$logPrefix response header: $key: $values")
            }
        }
    }

    // Logs at warn without any level check. WWW-Authenticate and X-Request-Id headers go out at
    // warn; every other header appears only when trace is enabled.
    private fun logErrors(
        method: String,
        urlString: String,
        authorization: String?,
        requestBody: String?,
        r: HttpResponse,
        responseBody: String?,
    ) {
        val authorizationToLog = getCensoredAuthorizationForLogging()

        logger.warn("${logPrefix}received status code ${r.status.value} invoking $method on $urlString${if (authorizationToLog != null) ", authorization: $authorizationToLog" else ""}")

        if (!requestBody.isNullOrBlank()) {
            logger.warn("$logPrefix requestBody: $requestBody")
        }

        if (!responseBody.isNullOrBlank()) {
            logger.warn("$logPrefix responseBody: $responseBody")
        }

        r.headers.forEach { key, values ->
            when {
                key.equals("WWW-Authenticate", ignoreCase = true) ||
                    key.equals("X-Request-Id", ignoreCase = true) -> {
                    logger.warn("$logPrefix response header: $key: $values")
                }

                logger.isTraceEnabled -> {
                    logger.trace("$logPrefix response header: $key: $values")
                }
            }
        }
    }

    // Debug-level twin of logErrors, used by delete for 404 responses; it returns at once when
    // debug logging is off.
    private fun logErrorsAsDebug(
        method: String,
        urlString: String,
        authorization: String?,
        requestBody: String?,
        r: HttpResponse,
        responseBody: String?,
    ) {
        if (!logger.isDebugEnabled) return

        val authorizationToLog = getCensoredAuthorizationForLogging()

        logger.debug("${logPrefix}received status code ${r.status.value} invoking $method on $urlString" + if (authorizationToLog != null) ", authorization: $authorizationToLog" else "")

        if (!requestBody.isNullOrBlank()) {
            logger.debug("$logPrefix requestBody: $requestBody")
        }

        if (!responseBody.isNullOrBlank()) {
            logger.debug("$logPrefix responseBody: $responseBody")
        }

        r.headers.forEach { key, values ->
            when {
                key.equals("WWW-Authenticate", ignoreCase = true) ||
                    key.equals("X-Request-Id", ignoreCase = true) -> {
                    logger.debug("$logPrefix response header: $key: $values")
                }

                logger.isTraceEnabled -> {
                    logger.trace("$logPrefix response header: $key: $values")
                }
            }
        }
    }

    // Sends the JSON body as a POST; anything other than 201 Created is an error.
    private fun <T> create(resourceMetadata: ResourceMetadata<T>,
                           oContainer: Any?): T {
        // The object is serialized before runBlocking starts, so a Gson failure surfaces before
        // any request is sent.
        val requestBody = gson.toJson(oContainer)
        if (logger.isTraceEnabled) {
            logger.trace("${logPrefix}create(${resourceMetadata.resourceName}): requestBody: $requestBody")
        }
        return runBlocking {
            // Creates always target the collection URL without any suffix, for example
            // baseUrl/v1/webhooks for resourceForWebHook.
            val urlString = "$baseUrl/v1/${resourceMetadata.resourceName}"
            val authorization = getAuthorization()
            logRequest("POST", urlString, authorization, requestBody)
            val response: HttpResponse = try {
                client.post(urlString) {
                    header("Authorization", authorization)
                    contentType(ContentType.Application.Json)
                    setBody(requestBody)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $e")
                throw KoreLockApiInvocationException(e)
            }
            if (response.status.value != 201) {
                val responseBody: String = response.body()
                logErrors("POST", urlString, authorization, requestBody, response, responseBody)
                throw HttpStatusCodeException(response.status.value)
            }
            val responseJsonBody = response.body<String>()
            try {
                // The parsed object is the runBlocking value and so the method's result; a parse
                // failure logs the raw body and rethrows.
                gson.fromJson(responseJsonBody, resourceMetadata.clazz)
            } catch (e: Exception) {
                logger.warn("${logPrefix}create(${resourceMetadata.resourceName}): offending JSON: $responseJsonBody")
                throw e
            }
        }
    }

    // Sends the JSON body as a PUT to the resource id (plus optional suffix); anything other than 200 OK is an error.
    private fun <T> update(resourceMetadata: ResourceMetadata<T>,
                           id: String,
                           oContainer: Any?): T {
        val requestBody = gson.toJson(oContainer)
        if (logger.isTraceEnabled) {
            logger.trace("${logPrefix}update(${resourceMetadata.resourceName}): requestBody: $requestBody")
        }
        return runBlocking {
            // Example: resourceForLock with id 5 gives baseUrl/v1/locks/5, while
            // resourceForLockSettings with id 5 gives baseUrl/v1/locks/5/settings.
            val urlString = "$baseUrl/v1/${resourceMetadata.resourceName}/$id${
                resourceMetadata.suffix?.let { "/$it" } ?: ""
            }"
            val authorization = getAuthorization()
            logRequest("PUT", urlString, authorization, requestBody)
            val response: HttpResponse = try {
                client.put(urlString) {
                    header("Authorization", authorization)
                    contentType(ContentType.Application.Json)
                    setBody(requestBody)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $e")
                throw KoreLockApiInvocationException(e)
            }
            if (response.status.value != 200) {
                val responseBody: String = response.body()
                logErrors("PUT", urlString, authorization, requestBody, response, responseBody)
                throw HttpStatusCodeException(response.status.value)
            }
            val responseJsonBody = response.body<String>()
            try {
                gson.fromJson(responseJsonBody, resourceMetadata.clazz)
            } catch (e: Exception) {
                logger.warn("${logPrefix}update(${resourceMetadata.resourceName}): offending JSON: $responseJsonBody")
                throw e
            }
        }
    }

    // Sends a DELETE for the resource with the given id; a failed call or any status other than 200 throws.
    // A 404 is only logged at debug level.
    private fun <T : Any> delete(resource: ResourceMetadata<T>, id: String) {

        runBlocking {
            // No suffix is appended here, so resourceForWebHook with id 9 gives
            // baseUrl/v1/webhooks/9.
            val urlString = baseUrl + "/v1/" + resource.resourceName + "/$id"
            val authorization = getAuthorization()
            logRequest("DELETE", urlString, authorization, null)

            val response: HttpResponse = try {
                client.request {
                    url(urlString)
                    header("Authorization", authorization)
                    method = HttpMethod.Delete
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $e")
                throw KoreLockApiInvocationException(e)
            }

            // For a 404 the body is read only when debug is enabled; every other failure always
            // reads the body for the warn log.
            if (response.status.value != HttpStatusCode.OK.value) {
                if (response.status.value == HttpStatusCode.NotFound.value) {
                    if (logger.isDebugEnabled) {
                        val responseBody = response.body<String>()
                        logErrorsAsDebug("DELETE", urlString, authorization, null, response, responseBody)
                    }
                } else {
                    val responseBody = response.body<String>()
                    logErrors("DELETE", urlString, authorization, null, response, responseBody)
                }

                throw HttpStatusCodeException(response.status.value)
            }
        }
    }

}
