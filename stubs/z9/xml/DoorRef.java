// Stand-in for the host (z9 access-control server): reference to a door.
package z9.xml;

import z9.om.dev.types.Door;

public class DoorRef extends Ref {
    public DoorRef(Door o) {
        super("Door", o.unid);
    }
}
