package z9.drivers.korelock.api

import com.google.gson.Gson
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.runBlocking
import z9.drivers.korelock.api.om.CredentialHolderWithGrants
import z9.drivers.korelock.api.om.Event
import z9.drivers.korelock.api.om.Grant
import z9.drivers.korelock.api.om.ListMetadata
import z9.drivers.korelock.api.om.ListResult
import z9.drivers.korelock.api.om.Model
import z9.drivers.korelock.api.om.SmartPin
import z9.drivers.korelock.api.om.WebHook
import z9.webserver.HttpStatusCodeException
import org.json.JSONObject

class KoreLockApi(
    private val baseUrl: String,
    private val overrideAuthorization: String?,
    private val username: String,
    private val password: String,
    private val accessToken: String?
) {

    private val client: HttpClient = HttpClient(CIO)
    private val logPrefix = "z9.drivers.korelock.api.KoreLockApi(${if (overrideAuthorization != null) "n/a" else username}): "

    private val gson = Gson()

    private val resourceForModel = ResourceMetadata<Model>("models", Model::class.java, ModelListTypeToken().type)
    private val resourceForWebHook = ResourceMetadata<WebHook>("hooks", WebHook::class.java, WebHookListTypeToken().type)

    val MAX_PER_PAGE = 300
    private val WITH_PAGINATION = false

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

        for (grant in o.grants) {
            if (!existingGrantsSet.contains(grant.cloneWithNullId())) {  // new grant requested by client
                if (logger.isTraceEnabled) logger.trace("${logPrefix}updateCredentialHolderWithGrants: not in existingGrants, toAdd: $grant")
                toAdd.add(grant)
            }
        }

        for (grant in toRemove) {
            deleteGrant(id, grant.id!!)
        }

        for (grant in toAdd) {
            val grantResult = createGrant(id, grant)
            result.grants.add(grantResult)
        }

    }

    fun deleteCredentialHolderWithGrants(id: String) {
        for (grant in getAllGrant(id)) {
            deleteGrant(id, grant.id!!)
        }
        deleteCredentialHolder(id)
    }

    fun deleteCredentialHolderWithGrantsByExternalUuid(externalUuid: String) {
        for (grant in getAllGrantByExternalUuid(externalUuid)) {
            deleteGrantByExternalUuid(externalUuid, grant.id!!)
        }
        deleteCredentialHolderByExternalUuid(externalUuid)
   }

    // SmartPin
    private fun buildResourceForSmartPin(lockId: String): ResourceMetadata<SmartPin> {
        val s = "locks/$lockId/smart_pins"
        val c = SmartPin::class.java
        val type = KoreLockApiBuildResourceForSmartPinClosure().type
        return ResourceMetadata(s, c, type)
    }
    fun getAllSmartPin(lockId: String): ArrayList<SmartPin> {
        val resource = buildResourceForSmartPin(lockId)
        return getAll(resource
                as ResourceMetadata<SmartPin>
        )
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
        val s = "locks/$lockId/events"
        val c = Event::class.java
        val type = KoreLockApiBuildResourceForEventClosure().type
        return ResourceMetadata(s, c, type)
    }

    fun getAllEvent(lockId: String): ArrayList<Event> {
        return getAll(buildResourceForEvent(lockId))
    }
    fun getPageEvent(lockId: String, page:Int, perPage:Int): ListResult<Event> {
        return getPage(buildResourceForEvent(lockId), page, perPage)
    }
    fun getEvent(lockId: String, id: String): Event? {
        return get(buildResourceForEvent(lockId), id)
    }

    fun getAllModel(): ArrayList<Model> {
        return getAll(resourceForModel as ResourceMetadata<Model>)
    }

    fun getAllWebHook(): ArrayList<WebHook> {
        return getAll(resourceForWebHook as ResourceMetadata<WebHook>)
    }
    fun createWebHook(o: WebHook): WebHook {
        if (o.id != null) throw IllegalArgumentException("id must be null to create")
        return create(resourceForWebHook as ResourceMetadata<WebHook>, o)
    }
    fun deleteWebHook(id:String) {
        delete(resourceForWebHook, id)
    }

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
        if (perPage < 1 || perPage > MAX_PER_PAGE) throw IllegalArgumentException("perPage out of bounds: $perPage")
        return runBlocking {
            var paginationParams: String
            if (WITH_PAGINATION) {
                paginationParams = "?page=$page&per_page=$perPage"
            } else {
                paginationParams = ""
            }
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
                throw z9.webserver.HttpStatusCodeException(r.status.value)
            } else {
                val jsonBody = r.body<String>()

                logResponse("GET", urlString, authorization, null, r, jsonBody)

                if (logger.isTraceEnabled) logger.trace("${logPrefix}getPage(${resource.resourceName}): jsonBody: $jsonBody")

                val jsonObject = JSONObject(jsonBody)
                val itemsJsonArray = jsonObject.getJSONArray("items")
                val metadataJsonObject = jsonObject.getJSONObject("metadata")

                val itemsJson = itemsJsonArray.toString()
                val metadataJson = metadataJsonObject.toString()

                if (logger.isTraceEnabled) logger.trace("${logPrefix}getPage(${resource.resourceName}): itemsJson: $itemsJson")
                if (logger.isTraceEnabled) logger.trace("${logPrefix}getPage(${resource.resourceName}): metadataJson: $metadataJson")

                val items: ArrayList<T> = gson.fromJson(itemsJson, resource.listType)
                val metadata = gson.fromJson(metadataJson, ListMetadata::class.java)

                return@runBlocking ListResult<T>(items, metadata)
            }
        }
    }

}
