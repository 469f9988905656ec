// Stand-in for the host (z9 access-control server): a holiday calendar, persisted.
package z9.om.sched;

import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.Account;

@Entity
public class HolCal {
    @Id @GeneratedValue public Integer unid;
    public String name;
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL) @JoinTable(name = "HolCal_hols")
    public Set<Hol> hols = new HashSet<>();
    @ManyToOne public Account account;
}
