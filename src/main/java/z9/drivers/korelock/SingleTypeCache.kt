/*
 * Holds one type of remote object in memory, both as an ordered list and as a map keyed by getId,
 * so lookups by id are hashed while lookups by externalUuid scan the list. load replaces both
 * wholesale, and create, update and delete keep them in step. Writes each operation to the trace
 * log only when trace logging is enabled.
 */
package z9.drivers.korelock

import java.util.ArrayList
import java.util.HashMap
import z9.util.UnobfuscatedLoggerFactory

private val logger = UnobfuscatedLoggerFactory.getLogger(SingleTypeCache::class.java, "z9.drivers.korelock", "SingleTypeCache")

/** A cache for a single type of object. */
internal class SingleTypeCache<T>(
    private val logPrefixRoot: String,
    /**
     * Name of the cached type, used in [logPrefix].
     */
    private val typeName: String
) {

    /**
     * Prefix for all log messages:
     * ```
     * [logPrefixRoot]SingleTypeCache<[typeName]>:
     * ```
     */
    private val logPrefix: String

    // getAll returns this list itself, so callers see later changes. A caller that deletes while
    // iterating must work on a copy.
    private var list: MutableList<T>

    // Must hold the same objects as list, keyed by getId. Every mutating method updates both.
    private var map: HashMap<String, T>

    init {
        logPrefix = logPrefixRoot + "SingleTypeCache<" + typeName + ">: "

        this.list = ArrayList()
        this.map = HashMap()
    }

    /** Replaces the cached content with the given [all] list. */
    fun load(all: List<T>) {
        // If all contains two objects with the same id, the list keeps both while the map keeps
        // only the last.
        this.list.clear()
        this.list.addAll(all)

        map.clear()
        for (o in all) {
            val id = getId(o as Any)
            map.put(id, o)

            if (logger.isTraceEnabled) {
                logger.trace(logPrefix + "load: " + o.javaClass.getSimpleName() + " with id=" + id)
            }
        }
    }

    fun getAll(): MutableList<T> {
        return list
    }

    operator fun get(id: String): T? {
        val result: T? = map.get(id)
        if (logger.isTraceEnabled) {
            if (result != null) {
                logger.trace(logPrefix + "get: " + result.javaClass.getSimpleName() + " with id=" + id)
            } else {
                logger.trace(logPrefix + "get: object with id=" + id + " not found")
            }
        }

        return result
    }

    // Returns the first match in list order, or null when none matches; each call scans the whole
    // list.
    fun getByExternalUuid(externalUuid: String): T? {
        var result: T? = null
        for (o in list) {
            if (getExternalUuid(o as Any).equals(externalUuid)) {
                result = o
                break
            }
        }

        if (logger.isTraceEnabled) {
            if (result != null) {
                logger.trace(logPrefix + "getByExternalUuid: " + result.javaClass.getSimpleName() + " with externalUuid=" + externalUuid)
            } else {
                logger.trace(logPrefix + "getByExternalUuid: object with externalUuid=" + externalUuid + " not found")
            }
        }

        return result
    }

    // There is no check for an existing id. Creating an id that is already cached adds a second
    // list entry, while the map then points to the new one.
    fun create(o: T) {
        val id = getId(o as Any)
        if (logger.isTraceEnabled) {
            logger.trace(
                logPrefix + "create: " + o.javaClass.getSimpleName() + " with id=" + id
            )
        }

        list.add(o)
        map.put(id, o)
    }

    // Replaces the first list entry with the same id and the matching map entry. Returns false,
    // and adds nothing, when the id is not cached.
    fun update(o: T): Boolean {
        var found = false

        val id = getId(o as Any)
        val size = list.size
        for (i in 0..<size) {
            val existing = list.get(i)
            if (getId(existing as Any).equals(id)) {
                list.set(i, o)

                found = true
                break
            }
        }

        if (found) {
            map.put(id, o)

            if (logger.isTraceEnabled) {
                logger.trace(
                    logPrefix + "update: " + o.javaClass.getSimpleName() + " with id=" + id
                )
            }
        } else if (logger.isTraceEnabled) {
            logger.trace(logPrefix + "update: object with id=" + id + " not found")
        }

        return found
    }

    // Removes the map entry and the first list entry with that id. An unknown id changes nothing.
    fun delete(id: String) {
        val removed = map.remove(id)
        if (removed != null) {
            if (logger.isTraceEnabled) {
                logger.trace(logPrefix + "delete: " + removed.javaClass.getSimpleName() + " with id=" + id)
            }
        } else if (logger.isTraceEnabled) {
            logger.trace(logPrefix + "delete: object with id=" + id + " not found")
        }

        var foundAtIndex: Int? = null
        val size = list.size
        for (i in 0..<size) {
            val o = list.get(i)
            if (getId(o as Any).equals(id)) {
                foundAtIndex = i
                break
            }
        }

        if (foundAtIndex != null) {
            list.removeAt(foundAtIndex)
        }
    }

    // Finds the id of the first object with this externalUuid and delegates to delete. An unknown
    // externalUuid is logged at info level rather than trace.
    fun deleteByExternalUuid(externalUuid: String) {
        var id: String? = null
        val size = list.size
        for (i in 0..<size) {
            val o = list.get(i)
            if (getExternalUuid(o as Any).equals(externalUuid)) {
                id = getId(list.get(i) as Any)
                break
            }
        }

        if (id != null) {
            delete(id)
        } else {
            logger.info(logPrefix + "deleteByExternalUuid: object with externalUuid=" + externalUuid + " not found")
        }
    }

}
