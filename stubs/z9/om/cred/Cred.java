// Stand-in for the host (z9 access-control server): a credential, persisted.
package z9.om.cred;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.Account;
import z9.om.cred.priv.PrivBinding;
import z9.om.credholder.CredHolder;

@Entity
public class Cred {
    @Id @GeneratedValue public Integer unid;
    public String name;
    public boolean enabled;
    public Date effective;
    public Date expires;
    @Enumerated(EnumType.STRING) public CredLifecycle lifecycle;
    @Embedded public CardPin cardPin;
    @ManyToOne public CredTemplate credTemplate;
    @Embedded public AllowedPrivTypes allowedPrivTypes;
    @ManyToOne public CredHolder credHolder;
    @ManyToOne public Account account;
    @OneToMany(mappedBy = "cred", fetch = FetchType.EAGER) public Set<PrivBinding> privBindings = new HashSet<>();
}
