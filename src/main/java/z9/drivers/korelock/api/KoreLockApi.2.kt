package z9.drivers.korelock.api

import com.google.gson.Gson

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

import java.util.Date

import kotlinx.coroutines.runBlocking

import org.joda.time.DateTime
import org.json.JSONException
import org.json.JSONObject

import z9.drivers.korelock.api.om.ActionSchedule
import z9.drivers.korelock.api.om.AutoLockSchedule
import z9.drivers.korelock.api.om.CredentialHolder
import z9.drivers.korelock.api.om.HolidaySchedule
import z9.drivers.korelock.api.om.KoreLockJson
import z9.drivers.korelock.api.om.Location
import z9.drivers.korelock.api.om.Lock
import z9.drivers.korelock.api.om.LockSettings
import z9.drivers.korelock.api.om.Model
import z9.drivers.korelock.api.om.OauthAuthenticateRequest
import z9.drivers.korelock.api.om.WebHook
import z9.drivers.korelock.api.om.WeekSchedule
import z9.webserver.HttpStatusCodeException

public class KoreLockApi(private val client: HttpClient, private val baseUrl: String, private val logPrefix: String = "") {

    private val gson: Gson = KoreLockJson.buildGson()

    @Volatile
    private var accessToken: String? = null

    @Volatile
    private var refreshToken: String? = null

    @Volatile
    private var accessTokenExpiresAtMillis: Long? = null

    @Volatile
    private var accessTokenExpiresAtMillisWithSafetyMargin: Long? = null

    private val resourceForLocation = ResourceMetadata<Location>("locations", Location::class.java, KoreLockApiResourceForLocationClosure().type)

    private val resourceForLock = ResourceMetadata<Lock>("locks", Lock::class.java, KoreLockApiResourceForLockClosure().type)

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

    private val resourceForModel = ResourceMetadata<Model>("locks/models", Model::class.java, KoreLockApiResourceForModelClosure().type)

    private val resourceForWebHook = ResourceMetadata<WebHook>("webhooks", WebHook::class.java, KoreLockApiResourceForWebHookClosure().type)

    private val MAX_PER_PAGE = 50

    private val WITH_PAGINATION = true

    fun getAccessToken(): String? {
        val expiresAtMillis = accessTokenExpiresAtMillis
        if (expiresAtMillis != null) {
            val nowMillis = System.currentTimeMillis()
            if (nowMillis > expiresAtMillis) {
                logger.warn("${logPrefix}getAccessToken: accessToken expired at ${DateTime(Date(expiresAtMillis))}")
            }
        }
        return accessToken
    }

    private fun getAuthorization(): String {
        return "Bearer ${getAccessToken()}"
    }

    private fun getCensoredAuthorizationForLogging(): String {
        return "Bearer ********"
    }

    fun getRefreshToken(): String? {
        return refreshToken
    }

    fun getAccessTokenExpiresAtMillisWithSafetyMargin(): Long? {
        return accessTokenExpiresAtMillisWithSafetyMargin
    }

    fun setAccessTokenAndRefreshToken(accessToken: String, refreshToken: String) {
        this.accessToken = accessToken
        this.refreshToken = refreshToken
        this.accessTokenExpiresAtMillis = null
        this.accessTokenExpiresAtMillisWithSafetyMargin = null
    }

    fun authenticate(clientId: String, clientSecret: String, authorizationCode: String?, redirectUri: String?) {

        accessToken = null
        refreshToken = null
        accessTokenExpiresAtMillis = null
        accessTokenExpiresAtMillisWithSafetyMargin = null

        val client_secret_censored = "********"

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

        val requestCensored =
            OauthAuthenticateRequest(
                request.grantType,
                request.clientId,
                client_secret_censored,
                request.redirectUri,
                client_secret_censored
            )

        val requestBody = gson.toJson(request)

        val requestBodyCensored = gson.toJson(requestCensored)

        if (authorizationCode != null) {
            logger.info("${logPrefix}authenticate: $requestBodyCensored")
        }

        val authenticateResult: JSONObject = runBlocking {

            val urlString = baseUrl + "/oauth/token"

            logRequest("POST", urlString, null, requestBodyCensored)

            val response =
                try {
                    val httpRequestBuilder = HttpRequestBuilder()
                    httpRequestBuilder.url(urlString)
                    httpRequestBuilder.contentType(ContentType.Application.Json)
                    httpRequestBuilder.setBody(requestBody)
                    httpRequestBuilder.method = HttpMethod.Post
                    client.request(httpRequestBuilder)
                } catch (e: Exception) {
                    logger.info("${logPrefix}Unable to invoke $urlString: $e")
                    throw KoreLockApiInvocationException(e)
                }

            val responseBody: String = response.body()

            if (response.status.value != 200) {
                logErrors("POST", urlString, null, requestBodyCensored, response, responseBody)
                throw HttpStatusCodeException(response.status.value)
            } else {
                logResponse("POST", urlString, null, requestBodyCensored, response, responseBody)
            }

            try {

                JSONObject(responseBody)

            } catch (e: JSONException) {

                logger.warn("${logPrefix}authenticate: offending JSON: $responseBody")

                throw e
            }

        }

        val access_token_censored = "********"

        val refresh_token_censored = "********"

        @Suppress("UnnecessaryVariable")
        val authenticateResultCensored1 =
            authenticateResult.toString().replace(Regex("access_token\":\"[^\"]+"), "access_token\":\"$access_token_censored")

        @Suppress("UnnecessaryVariable")
        val authenticateResultCensored2 =
            authenticateResultCensored1.replace(Regex("refresh_token\":\"[^\"]+"), "refresh_token\":\"$refresh_token_censored")

        if (logger.isTraceEnabled) logger.trace("${logPrefix}authenticate: $authenticateResultCensored2")

        val access_token = authenticateResult.getString("access_token")

        val refresh_token = if (authenticateResult.has("refresh_token")) authenticateResult.getString("refresh_token") else null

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

        // Treat the token as expiring after 90% of its lifetime
        val ninety_percent_of_expires_in = (expires_in.toDouble() * 0.9).toLong()

        accessTokenExpiresAtMillisWithSafetyMargin =
            System.currentTimeMillis() + (ninety_percent_of_expires_in * 1000)
    }

}
