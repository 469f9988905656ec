// Stand-in for the host (z9 access-control server): what a schedule is used for, embedded in a Sched.
package z9.om.sched;

import javax.persistence.Embeddable;

@Embeddable
public class SchedUses {
    public Boolean doorMode;
}
