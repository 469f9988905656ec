// Stand-in for the host (z9 access-control server): configuration of a device model, stored serialized.
package z9.om.dev;

import java.io.Serializable;

public abstract class DevModConfig implements Serializable {
    public abstract DevModConfigType getType();
}
