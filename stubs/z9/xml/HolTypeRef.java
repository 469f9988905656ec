// Stand-in for the host (z9 access-control server): reference to a holiday type.
package z9.xml;

import z9.om.sched.HolType;

public class HolTypeRef extends Ref {
    public HolTypeRef(HolType o) {
        super("HolType", o.unid);
    }
}
