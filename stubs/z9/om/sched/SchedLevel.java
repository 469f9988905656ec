// Stand-in for the host (z9 access-control server): what a level of a multi-level schedule means.
package z9.om.sched;

import javax.persistence.*;
import z9.om.dev.types.DoorModeType;

@Embeddable
public class SchedLevel {
    @Enumerated(EnumType.STRING) public DoorModeType doorModeType;
}
