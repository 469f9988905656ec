// Stand-in for the host (z9 access-control server): a schedule restricting a privilege, embedded.
package z9.om.sched;

import javax.persistence.*;

@Embeddable
public class SchedRestriction {
    public Boolean invert;
    @ManyToOne public Sched sched;
}
