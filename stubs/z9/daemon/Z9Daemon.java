// Stand-in for the host (z9 access-control server): the host start. It does the host's part only: opens the
// database (system property z9.db.url), builds the daemon globals and runs the KoreLock drivers until stopped.
package z9.daemon;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import z9.db.DbFacade;
import z9.drivers.korelock.KoreLockCallbackPublisher;
import z9.drivers.korelock.KoreLockDriver;

public class Z9Daemon {
    public static void main(String[] args) throws Exception {
        Configurator.setRootLevel(Level.INFO);
        Logger logger = LogManager.getLogger("z9.daemon.Z9Daemon");
        Z9DaemonGlobals daemonGlobals = new Z9DaemonGlobals();
        DbFacade dbFacade = new DbFacade(logger, daemonGlobals);
        DbFacade.closeSession(logger, dbFacade.openSession()); // opens the database and updates its schema
        ThreadGroup threadGroup = new ThreadGroup("Z9Daemon");

        KoreLockCallbackPublisher publisher = new KoreLockCallbackPublisher();
        try {
            publisher.run(daemonGlobals, threadGroup);
        } catch (Exception e) {
            logger.error(KoreLockCallbackPublisher.NAME + " not started: " + e);
        }
        KoreLockDriver driver = new KoreLockDriver();
        driver.run(daemonGlobals, threadGroup);
        logger.info(KoreLockDriver.NAME + " started");

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            publisher.stop();
            driver.stop();
        }));
        Thread.currentThread().join();
    }
}
