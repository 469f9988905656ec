// Stand-in for the host (z9 access-control server): a holiday, persisted.
package z9.om.sched;

import java.sql.Date;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

@Entity
public class Hol {
    @Id @GeneratedValue public Integer unid;
    public Date date;
    public boolean repeat;
    public Integer numYearsRepeat;
    public Boolean allHolTypes;
    @ManyToMany(fetch = FetchType.EAGER) @JoinTable(name = "Hol_holTypes")
    public Set<HolType> holTypes = new HashSet<>();
    public int numDays;

    public boolean isRepeat() {
        return repeat;
    }

    public Boolean isAllHolTypes() {
        return allHolTypes;
    }
}
