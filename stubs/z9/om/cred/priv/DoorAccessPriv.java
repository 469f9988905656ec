// Stand-in for the host (z9 access-control server): a door access privilege.
package z9.om.cred.priv;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

@Entity
public class DoorAccessPriv extends Priv {
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL) @JoinTable(name = "DoorAccessPriv_elements")
    public Set<DoorAccessPrivElement> elements = new HashSet<>();
    public Date effective;
    public Date expires;

    public DoorAccessPriv() {
        privType = PrivType.DOOR;
    }
}
