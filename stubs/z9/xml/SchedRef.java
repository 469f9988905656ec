// Stand-in for the host (z9 access-control server): reference to a schedule.
package z9.xml;

import z9.om.sched.Sched;

public class SchedRef extends Ref {
    public SchedRef(Sched o) {
        super("Sched", o.unid);
    }
}
