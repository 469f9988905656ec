// Stand-in for the host (z9 access-control server): licence checks. There is no licence here, so every check refuses.
package z9.license;

import z9.om.dev.DevPlatform;

public final class LicenseFacade {
    private LicenseFacade() {
    }

    public static void verifyDevPlatformForDriver(DevPlatform devPlatform) {
        throw new RuntimeException("No licence for dev platform " + devPlatform);
    }
}
