package z9.drivers.korelock.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import z9.webserver.HttpStatusCodeException

class KoreLockApi(
        private val client: HttpClient,
        private val baseUrl: String,
        private val logPrefix: String
) {

    // Sends a DELETE for the resource with the given id; a failed call or any status other than 200 throws.
    // A 404 is only logged at debug level.
    private fun <T : Any> delete(resource: ResourceMetadata<T>, id: String) {

        runBlocking {
            val urlString = baseUrl + "/v1/" + resource.resourceName + "/$id"
            val authorization = getAuthorization()
            logRequest("DELETE", urlString, authorization, null)


            val response: HttpResponse = try {
                client.request {
                    url(urlString)
                    header("Authorization", authorization)
                    method = HttpMethod.Delete
                }
            } catch (throwable: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $throwable")
                throw KoreLockApiInvocationException(throwable)
            }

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
