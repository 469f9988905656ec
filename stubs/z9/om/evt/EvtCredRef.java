// Stand-in for the host (z9 access-control server): the credential number of an event, embedded in an Evt.
package z9.om.evt;

import java.math.BigInteger;
import javax.persistence.*;

@Embeddable
public class EvtCredRef {
    @Column(precision = 38, scale = 0) public BigInteger credNum;

    public EvtCredRef() {
    }

    public EvtCredRef(BigInteger credNum) {
        this.credNum = credNum;
    }
}
