/*
 * Holds polling position over a set of lock ids and a page number; hasMore stays false until
 * lockIdsIterator is assigned.
 */
package z9.drivers.korelock

import java.util.LinkedHashSet

import z9.drivers.apisync.ApiSyncPollEvtsIterator

internal class KoreLockPollEvtsIterator : ApiSyncPollEvtsIterator {
    var lockIds: Set<String> = LinkedHashSet()
    var lockIdsIterator: MutableIterator<String?>? = null
    var lockId: String? = null
    var page: Int = 1

    override fun hasMore(): Boolean {
        if (this.lockIdsIterator == null) {
            return false // nothing to iterate before `lockIdsIterator` is initialized
        }
        if (this.lockIdsIterator!!.hasNext()) {
            return true
        }
        // Once every id is taken, the current lock still counts as having more unless none is set
        // or page was set to Int.MAX_VALUE.
        if (this.lockId == null || this.page == Int.MAX_VALUE) {
            return false
        }
        return true
    }
}
