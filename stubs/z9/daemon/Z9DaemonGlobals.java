// Stand-in for the host (z9 access-control server): state shared by the daemon's drivers.
package z9.daemon;

import z9.config.DaemonConfig;
import z9.drivers.diagnostics.HealthCheckHandler;

public class Z9DaemonGlobals {
    public DaemonConfig daemonConfig = new DaemonConfig();
    public HealthCheckHandler healthCheckHandler = new HealthCheckHandler();
}
