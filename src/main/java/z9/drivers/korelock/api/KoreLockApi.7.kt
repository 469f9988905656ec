package z9.drivers.korelock.api

import com.google.gson.Gson
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.runBlocking
import z9.webserver.HttpStatusCodeException

// This file holds one part of the KoreLockApi class: the GET lookup for a resource and the
// helpers that write request, response and error details to the log.
// Members used here but declared in other parts of the class or file:
//   private fun getAuthorization(): String
//   private fun getCensoredAuthorizationForLogging(): String?
//   class ResourceMetadata<T>
//   top-level logger
class KoreLockApi(
    private val client: HttpClient,
    private val baseUrl: String,
    private val logPrefix: String,
    private val gson: Gson,
) {
    private fun <T : Any> get(
        resource: ResourceMetadata<T>,
        id: String,
    ): T? {
        val urlString = "$baseUrl/v1/${resource.resourceName}/$id" + (resource.suffix?.let { "/$it" }.orEmpty())

        val authorization = getAuthorization()

        logRequest("GET", urlString, authorization, null)

        val response =
            try {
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

    private fun logRequest(
        method: String,
        urlString: String,
        authorization: String,
        requestBody: String?,
    ) {
        if (!logger.isTraceEnabled) return

        val authorizationToLog = getCensoredAuthorizationForLogging()

        logger.trace("${logPrefix}invoking $method on $urlString${if (authorizationToLog != null) ", authorization: $authorizationToLog" else ""}")

        if (!requestBody.isNullOrBlank()) {
            logger.trace("$logPrefix requestBody: $requestBody")
        }
    }

    private fun logResponse(
        method: String,
        urlString: String,
        authorization: String,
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

    private fun logErrors(
        method: String,
        urlString: String,
        authorization: String,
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

    private fun logErrorsAsDebug(
        method: String,
        urlString: String,
        authorization: String,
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
}
