package z9.drivers.korelock.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.lang.reflect.Type
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import z9.drivers.korelock.api.om.Location
import z9.drivers.korelock.api.om.Lock
import z9.drivers.korelock.api.om.LockSettings
import z9.drivers.korelock.api.om.OauthAuthenticateRequest
import z9.webserver.HttpStatusCodeException

class KoreLockApi(
    private val client: HttpClient,
    private val baseUrl: String,
    private val logPrefix: String = "KoreLockApi: ",
) {

    private val gson: Gson = Gson()

    @Volatile
    private var accessToken: String? = null
    @Volatile
    private var refreshToken: String? = null
    // Note: result of System.currentTimeMillis() + expires_in*1000
    @Volatile
    private var accessTokenExpiresAtMillis: Long? = null
    // Expiry computed from 90% of expires_in
    @Volatile
    private var accessTokenExpiresAtMillisWithSafetyMargin: Long? = null

    // -------------
    // Authentication

    fun refreshToken(clientId: String, clientSecret: String) {
        if (refreshToken == null) {
            throw IllegalStateException("refreshToken is null")
        }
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

        val responseJson = runBlocking {
            val urlString = "$baseUrl/oauth/token"
            logRequest("POST", urlString, null, requestBodyCensored)
            val response: HttpResponse
            try {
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
                var responseBody = response.body<String>()
                logErrors("POST", urlString, null, requestBodyCensored, response, responseBody)
                throw HttpStatusCodeException(response.status.value)
            }
            val responseBody = response.body<String>()
            logResponse("POST", urlString, null, requestBodyCensored, response, responseBody)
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
        val refresh_token = responseJson.getString("refresh_token")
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
        refreshToken = refresh_token
        accessTokenExpiresAtMillis = System.currentTimeMillis() + expires_in*1000
        val tenPercent = (expires_in*0.9).toLong()
        accessTokenExpiresAtMillisWithSafetyMargin = System.currentTimeMillis() + tenPercent*1000
    }

    // -------------
    // Location

    data class ResourceMetadata<T>(val resourceName: String, val clazz: Class<T>, val listType: Type, val suffix: String? = null)
    private val resourceForLocation = ResourceMetadata("locations", Location::class.java, object : TypeToken<KoreLockApiResourcesGson<Location>>() {}.type)

    fun getAllLocation(): ArrayList<Location> {
        return getAll(resourceForLocation)
    }

    fun getLocation(id: String): Location? {
        return get(resourceForLocation, id)
    }

    fun getLocationByExternalUuid(externalUuid: String): Location? {
        val id = externalUuidAsId(externalUuid)
        return get(resourceForLocation, id)
    }

    fun createLocation(o: Location): Location {
        if (o.id != null) throw IllegalArgumentException("id must be null to create")
        // Note: External UUID is optional, consequently we accept null value
        return create(resourceForLocation, o)
    }

    fun updateLocation(id: String, o: Location): Location {
        if (o.id != null) throw IllegalArgumentException("id must be null to update")
        return update(resourceForLocation, id, o)
    }

    fun updateLocationByExternalUuid(externalUuid: String, o: Location): Location {
        if (o.externalUuid != null && o.externalUuid != externalUuid) throw IllegalArgumentException("externalUuid=$externalUuid does not match o.externalUuid=${o.externalUuid}")
        val id = externalUuidAsId(externalUuid)
        return update(resourceForLocation, id, o)
    }

    fun deleteLocation(id: String) {
        delete(resourceForLocation, id)
    }

    fun deleteLocationByExternalUuid(externalUuid: String) {
        val id = externalUuidAsId(externalUuid)
        delete(resourceForLocation, id)
    }

    // -------------
    // Lock

    private val resourceForLock = ResourceMetadata("locks", Lock::class.java, object : TypeToken<KoreLockApiResourcesGson<Lock>>() {}.type)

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

    private val resourceForLockSettings = ResourceMetadata("lock-advanced-settings", LockSettings::class.java, object : TypeToken<KoreLockApiResourcesGson<LockSettings>>() {}.type)

    fun getLockSettings(id: String): LockSettings? {
        return get(resourceForLockSettings, id)
    }

    fun updateLockSettings(id: String, o: LockSettings): LockSettings {
        return update(resourceForLockSettings, id, o)
    }

}
