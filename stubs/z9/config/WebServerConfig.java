// Stand-in for the host (z9 access-control server): configuration of an embedded web server.
package z9.config;

public class WebServerConfig {
    public int listenPort;
    public boolean useHttps;
    public KeystoreConfig keystoreConfig;

    public boolean isUseHttps() {
        return useHttps;
    }
}
