package z9.drivers.korelock.api

import com.google.gson.Gson
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking
import z9.webserver.HttpStatusCodeException

class KoreLockApi(
        private val client: HttpClient,
        private val baseUrl: String,
        private val logPrefix: String,
        private val gson: Gson
) {
    // Sends the JSON body as a POST; anything other than 201 Created is an error.
    private fun <T> create(resourceMetadata: ResourceMetadata<T>,

                           oContainer: Any?): T {
        val requestBody = gson.toJson(oContainer)
        if (logger.isTraceEnabled) {
            logger.trace("${logPrefix}create(${resourceMetadata.resourceName}): requestBody: $requestBody")
        }
        return runBlocking {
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

}
