/*
 * Keeps one value per string id in a HashMap, where createOrUpdate replaces any earlier value for
 * that id.
 */
package z9.drivers.korelock

import java.util.HashMap

internal class SingleLinkedTypeCache<T> {
    private var map: HashMap<String, T> = HashMap()

    operator fun get(id: String): T? {
        return map[id]
    }

    fun createOrUpdate(id: String, o: T) {
        map.put(id, o)
    }

    fun delete(id: String) {
        map.remove(id)
    }
}
