// Stand-in for the host (z9 access-control server): configuration of the KoreLock callback publisher.
package z9.config;

public class KoreLockCallbackPublisherConfig {
    public WebServerConfig webServerConfig = new WebServerConfig();
    public Integer numExecutorThreads;
}
