// Stand-in for the host (z9 access-control server): card/PIN part of a credential template, embedded.
package z9.om.cred;

import javax.persistence.*;

@Embeddable
public class CardPinTemplate {
    @Enumerated(EnumType.STRING) public CredTechnology credTechnology;
}
