// Stand-in for the host (z9 access-control server): loggers named by package and name, whatever the class is called.
package z9.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class UnobfuscatedLoggerFactory {
    private UnobfuscatedLoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz, String pkg, String name) {
        return LogManager.getLogger(pkg + "." + name);
    }
}
