// Stand-in for the host (z9 access-control server): iterator over API event polls.
package z9.drivers.apisync;

public interface ApiSyncPollEvtsIterator {
    boolean hasMore();
}
