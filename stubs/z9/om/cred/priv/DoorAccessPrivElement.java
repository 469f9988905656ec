// Stand-in for the host (z9 access-control server): one door (or device group) of a door access privilege.
package z9.om.cred.priv;

import javax.persistence.*;
import z9.om.dev.types.DevGroup;
import z9.om.dev.types.Door;
import z9.om.sched.SchedRestriction;

@Entity
public class DoorAccessPrivElement {
    @Id @GeneratedValue public Integer unid;
    @ManyToOne public Door door;
    @ManyToOne public DevGroup devGroup;
    @Embedded public SchedRestriction schedRestriction;
}
