// Stand-in for the host (z9 access-control server): a policy that sets door modes by a schedule.
package z9.om.policy.templated;

import javax.persistence.*;
import z9.om.policy.PolicyTemplateType;
import z9.om.policy.TemplatedPolicy;
import z9.om.sched.Sched;

@Entity
public class ScheduledDoorModePolicy extends TemplatedPolicy {
    @ManyToOne public Sched sched;

    public ScheduledDoorModePolicy() {
        type = PolicyTemplateType.SCHEDULED_DOOR_MODE;
    }
}
