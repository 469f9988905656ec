// Stand-in for the host (z9 access-control server): answers health-check GETs and remembers when it last did.
package z9.drivers.diagnostics;

import org.apache.logging.log4j.Logger;

public class HealthCheckHandler {
    private volatile long lastGetMillis;

    public int handleGetHealthCheck(Logger logger) {
        lastGetMillis = System.currentTimeMillis();
        if (logger.isDebugEnabled())
            logger.debug("handleGetHealthCheck: 200");
        return 200;
    }

    public boolean handlingGetHealthCheck() {
        return lastGetMillis != 0 && System.currentTimeMillis() - lastGetMillis < 60_000;
    }
}
