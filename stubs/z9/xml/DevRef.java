// Stand-in for the host (z9 access-control server): reference to a device.
package z9.xml;

import z9.om.dev.Dev;

public class DevRef extends Ref {
    public DevRef(Dev o) {
        super("Dev", o.unid);
    }
}
