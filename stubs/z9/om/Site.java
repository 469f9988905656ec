// Stand-in for the host (z9 access-control server): a site, persisted.
package z9.om;

import javax.persistence.*;
import z9.om.dev.DevPlatform;

@Entity
public class Site {
    @Id @GeneratedValue public Integer unid;
    @Enumerated(EnumType.STRING) public DevPlatform devPlatform;
    public String name;
    @Embedded public StreetAddr streetAddr;
    public String timeZone;
    public String externalId;
    @ManyToOne public Account account;
}
