// Stand-in for the host (z9 access-control server): card number and PIN of a credential, embedded in a Cred.
package z9.om.cred;

import java.math.BigInteger;
import javax.persistence.*;

@Embeddable
public class CardPin {
    @Column(precision = 38, scale = 0) public BigInteger credNum;
    public String pin;
    public Boolean pinUnique;
}
