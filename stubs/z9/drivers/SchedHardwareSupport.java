// Stand-in for the host (z9 access-control server): checks that a schedule can be sent to hardware.
package z9.drivers;

import z9.om.sched.Sched;

public final class SchedHardwareSupport {
    private SchedHardwareSupport() {
    }

    public static void requireBasicWeeklySched(Sched sched) {
        if (sched.elements == null || sched.elements.isEmpty())
            throw new UnconvertableDomainObjectException("Sched[" + sched.unid + "] has no elements");
    }
}
