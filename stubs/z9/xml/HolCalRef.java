// Stand-in for the host (z9 access-control server): reference to a holiday calendar.
package z9.xml;

import z9.om.sched.HolCal;

public class HolCalRef extends Ref {
    public HolCalRef(HolCal o) {
        super("HolCal", o.unid);
    }
}
