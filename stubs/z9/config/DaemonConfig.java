// Stand-in for the host (z9 access-control server): the daemon's configuration.
package z9.config;

public class DaemonConfig {
    public KoreLockCallbackPublisherConfig koreLockCallbackPublisherConfig;
}
