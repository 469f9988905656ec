// Stand-in for the host (z9 access-control server): which remote object a local object was synced to.
package z9.om.sync;

import javax.persistence.*;

@Entity
public class SyncStateElement {
    @Id @GeneratedValue public Integer unid;
    public Integer controllerUnid;
    @Enumerated(EnumType.STRING) public SyncObjType objType;
    public Integer objUnid;
    public String remoteTag;
}
