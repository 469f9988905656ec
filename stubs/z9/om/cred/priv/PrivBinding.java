// Stand-in for the host (z9 access-control server): binds a credential to a privilege or a device.
package z9.om.cred.priv;

import java.util.Date;
import javax.persistence.*;
import z9.om.cred.Cred;
import z9.om.dev.Dev;
import z9.om.sched.SchedRestriction;

@Entity
public class PrivBinding {
    @Id @GeneratedValue public Integer unid;
    @ManyToOne public Cred cred;
    @ManyToOne public Dev devAsDoorAccessPriv;
    @ManyToOne public Priv priv;
    public Date effective;
    public Date expires;
    @Embedded public SchedRestriction schedRestriction;
}
