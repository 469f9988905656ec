// Stand-in for the host (z9 access-control server): a credential template, persisted.
package z9.om.cred;

import javax.persistence.*;

@Entity
public class CredTemplate {
    @Id @GeneratedValue public Integer unid;
    @Embedded public CardPinTemplate cardPinTemplate;
}
