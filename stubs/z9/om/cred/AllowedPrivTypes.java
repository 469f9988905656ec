// Stand-in for the host (z9 access-control server): privilege types a credential may have, embedded in a Cred.
package z9.om.cred;

import javax.persistence.Embeddable;

@Embeddable
public class AllowedPrivTypes {
    public Boolean door;
}
