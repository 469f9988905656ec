// Stand-in for the host (z9 access-control server): makes a self-signed TLS keystore with the JDK's keytool.
package z9.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import z9.config.KeystoreConfig;

public final class KeystoreUtil {
    private KeystoreUtil() {
    }

    public static void generateKeystoreIfMissing(KeystoreConfig config) throws IOException, InterruptedException {
        if (new File(config.keystore).exists())
            return;
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-noprompt", "-alias", "z9", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-keystore", config.keystore, "-storepass", config.keystorePassword, "-keypass", config.keystorePassword)
                .inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0)
            throw new IOException("keytool failed with exit code " + rc);
    }
}
