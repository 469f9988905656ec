// Stand-in for the host (z9 access-control server): a schedule, persisted.
package z9.om.sched;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.persistence.*;
import z9.om.Account;

@Entity
public class Sched {
    @Id @GeneratedValue public Integer unid;
    public String name;
    public Boolean multiLevel;
    @Embedded public SchedUses uses;
    @ElementCollection(fetch = FetchType.EAGER) @MapKeyColumn(name = "level")
    public Map<Integer, SchedLevel> levelMappings = new HashMap<>();
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL) @JoinTable(name = "Sched_elements")
    public Set<SchedElement> elements = new HashSet<>();
    @ManyToOne public Account account;
}
