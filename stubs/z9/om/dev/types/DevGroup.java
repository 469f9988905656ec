// Stand-in for the host (z9 access-control server): a group of devices.
package z9.om.dev.types;

import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.dev.Dev;
import z9.om.dev.DevType;

@Entity
public class DevGroup extends Dev {
    @ManyToMany(fetch = FetchType.EAGER) @JoinTable(name = "DevGroup_members")
    public Set<Dev> members = new HashSet<>();

    public DevGroup() {
        devType = DevType.DEV_GROUP;
    }
}
