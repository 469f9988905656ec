package z9.drivers.korelock.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.apache.Apache
import io.ktor.client.request.header
import io.ktor.client.request.put
import kotlinx.coroutines.runBlocking
import z9.drivers.korelock.api.om.CredentialHolder
import z9.drivers.korelock.api.om.LockWithSettings
import z9.webserver.HttpStatusCodeException

class KoreLockApi(
        val host: String,
        port: Int,
        val path: String,
        val user: String,
        pass: String,
        useSsl: Boolean) {

    private val client: HttpClient = HttpClient(Apache) {
        engine {
            followRedirects = true
            socketTimeout = 10_000
            connectTimeout = 10_000
            connectionRequestTimeout = 20_000
        }
    }

    private val baseUrl: String = if (useSsl) {
        "https://$host${if (port == 443) "" else ":$port"}$path"
    } else {
        "http://$host${if (port == 80) "" else ":$port"}$path"
    }

    // Log messages are prefixed with this.
    private val logPrefix: String = "[KoreLock:${host.substring(0, 4)}] "

    fun getAllLockWithSettings(): ArrayList<LockWithSettings> {
        return ArrayList(getAllLock().map { lock ->
            val settings = getLockSettings(lock.id!!)!!
            LockWithSettings(lock, settings)
        })
    }

    fun getLockWithSettings(id: String): LockWithSettings? {
        val lock = getLock(id) ?: return null
        if (logger.isTraceEnabled) logger.trace("${logPrefix}getLockWithSettings($id): lock: $lock")
        val settings = getLockSettings(id)
        if (logger.isTraceEnabled) logger.trace("${logPrefix}getLockWithSettings($id): settings: $settings")
        return LockWithSettings(lock, settings!!)
    }

    fun createLockWithSettings(o: LockWithSettings): LockWithSettings {
        val lock = createLock(o.lock)
        val settings = updateLockSettings(lock.id!!, o.settings)
        return LockWithSettings(lock, settings)
    }

    fun updateLockWithSettings(id: String, o: LockWithSettings): LockWithSettings {
        val lock = updateLock(id, o.lock)
        val settings = updateLockSettings(id, o.settings)
        return LockWithSettings(lock, settings)
    }

    fun deleteLockWithSettings(id: String) {
        deleteLock(id)
    }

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

    private val resourceForCredentialHolder: ResourceMetadata<CredentialHolder> = ResourceMetadata(holder())

    fun getAllCredentialHolder(): ArrayList<CredentialHolder> = getAll(resourceForCredentialHolder)

    /** @return null if id doesn't map to a KoreLock credential holder */
    fun getCredentialHolder(id: String): CredentialHolder? {
        val result = get(resourceForCredentialHolder, id)
        if (result == null && logger.isTraceEnabled) logger.trace("${logPrefix}getCredentialHolder: no CredentialHolder with id=$id")
        return result
    }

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

}
