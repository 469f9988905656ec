// Stand-in for the host (z9 access-control server): a privilege, persisted (one table for all kinds).
package z9.om.cred.priv;

import javax.persistence.*;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class Priv {
    @Id @GeneratedValue public Integer unid;
    @Enumerated(EnumType.STRING) public PrivType privType;
}
