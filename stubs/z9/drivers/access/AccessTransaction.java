// Stand-in for the host (z9 access-control server): access rules of a credential.
package z9.drivers.access;

import java.util.Date;
import z9.om.cred.Cred;

public final class AccessTransaction {
    private AccessTransaction() {
    }

    public static boolean isEnabledIncludingCredHolder(Cred cred) {
        return cred.enabled && (cred.credHolder == null || cred.credHolder.enabled);
    }

    public static Date getEffective(Cred cred) {
        return cred.effective;
    }

    public static Date getExpires(Cred cred) {
        return cred.expires;
    }
}
