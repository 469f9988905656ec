// Stand-in for the host (z9 access-control server): where a TLS keystore is and its password.
package z9.config;

public class KeystoreConfig {
    public String keystore;
    public String keystorePassword;
}
