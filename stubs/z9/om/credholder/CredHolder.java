// Stand-in for the host (z9 access-control server): a credential holder (person), persisted.
package z9.om.credholder;

import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.Account;

@Entity
public class CredHolder {
    @Id @GeneratedValue public Integer unid;
    public String name;
    public boolean enabled;
    public String pin;
    @ElementCollection(fetch = FetchType.EAGER) public Set<CredHolderEmail> emails = new HashSet<>();
    @ManyToOne public Account account;
}
