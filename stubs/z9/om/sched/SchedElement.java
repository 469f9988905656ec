// Stand-in for the host (z9 access-control server): one time interval of a schedule, persisted.
package z9.om.sched;

import java.sql.Time;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

@Entity
public class SchedElement {
    @Id @GeneratedValue public Integer unid;
    @ElementCollection(fetch = FetchType.EAGER) @Enumerated(EnumType.STRING)
    public Set<SchedDay> schedDays = new HashSet<>();
    public Time start;
    public Time stop;
    public Integer level;
    public boolean holidays;
    @ManyToMany(fetch = FetchType.EAGER) @JoinTable(name = "SchedElement_holTypes")
    public Set<HolType> holTypes = new HashSet<>();

    public boolean isHolidays() {
        return holidays;
    }
}
