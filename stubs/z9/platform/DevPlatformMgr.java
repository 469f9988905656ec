// Stand-in for the host (z9 access-control server): the device platforms the daemon knows.
package z9.platform;

import z9.om.dev.DevPlatform;

public final class DevPlatformMgr {
    private DevPlatformMgr() {
    }

    public static void verifyDevPlatformsContains(DevPlatform devPlatform) {
        if (devPlatform == null)
            throw new IllegalArgumentException("No dev platform");
    }
}
