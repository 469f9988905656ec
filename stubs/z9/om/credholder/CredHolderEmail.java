// Stand-in for the host (z9 access-control server): an e-mail address of a credential holder, embedded.
package z9.om.credholder;

import javax.persistence.*;

@Embeddable
public class CredHolderEmail {
    @Enumerated(EnumType.STRING) public CredHolderEmailType type;
    public String emailAddress;
}
