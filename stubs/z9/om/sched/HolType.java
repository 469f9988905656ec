// Stand-in for the host (z9 access-control server): a holiday type, persisted.
package z9.om.sched;

import javax.persistence.*;
import z9.om.Account;

@Entity
public class HolType {
    @Id @GeneratedValue public Integer unid;
    public String tag;
    public String name;
    @ManyToOne public Account account;
}
