// Stand-in for the host (z9 access-control server): base class of the daemon's drivers.
package z9.drivers;

import java.util.List;
import org.apache.logging.log4j.Logger;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.om.dev.Dev;
import z9.xml.DevRef;

public abstract class DriverBase {
    protected final Logger logger;
    protected Z9DaemonGlobals daemonGlobals;
    protected DbFacade dbFacade;

    protected DriverBase(Logger logger) {
        this.logger = logger;
    }

    public void stop() {
    }

    public void join(int millis) throws InterruptedException {
    }

    public List<Thread> getThreads() {
        return null;
    }

    public void healthCheck() throws Exception {
        if (logger.isDebugEnabled())
            logger.debug(getClass().getSimpleName() + ": healthCheck");
    }

    public void healthCheck(RoundRobinScheduledExecutorService executor) {
        if (executor.isShutdown())
            throw new IllegalStateException(getClass().getSimpleName() + ": executor is shut down");
    }

    public String logPrefix(Dev dev) {
        return "[" + new DevRef(dev) + "] ";
    }
}
