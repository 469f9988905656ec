// Stand-in for the host (z9 access-control server): reference to a holiday.
package z9.xml;

import z9.om.sched.Hol;

public class HolRef extends Ref {
    public HolRef(Hol o) {
        super("Hol", o.unid);
    }
}
