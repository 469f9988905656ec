// Stand-in for the host (z9 access-control server): a device, persisted (one table for all kinds).
package z9.om.dev;

import javax.persistence.*;
import z9.om.Account;
import z9.om.Site;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class Dev {
    @Id @GeneratedValue public Integer unid;
    @Enumerated(EnumType.STRING) public DevType devType;
    @Enumerated(EnumType.STRING) public DevPlatform devPlatform;
    @Enumerated(EnumType.STRING) public DevMod devMod;
    public String externalId;
    public String uuid;
    public String name;
    public boolean enabled;
    @ManyToOne public Account account;
    @ManyToOne public Dev physicalParent;
    @ManyToOne public Site site;
}
