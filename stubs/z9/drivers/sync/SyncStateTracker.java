// Stand-in for the host (z9 access-control server): records which remote object each local object of a controller was synced to.
package z9.drivers.sync;

import java.util.List;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import z9.om.sync.SyncObjType;
import z9.om.sync.SyncStateElement;

public class SyncStateTracker {
    private final Integer controllerUnid;

    public SyncStateTracker(Integer controllerUnid) {
        this.controllerUnid = controllerUnid;
    }

    private SyncStateElement first(Session session, SyncObjType objType, String property, Object value) {
        Criteria c = session.createCriteria(SyncStateElement.class)
                .add(Restrictions.eq("controllerUnid", controllerUnid))
                .add(Restrictions.eq("objType", objType))
                .add(Restrictions.eq(property, value))
                .setMaxResults(1);
        List<?> list = c.list();
        return list.isEmpty() ? null : (SyncStateElement) list.get(0);
    }

    public SyncStateElement getSyncStateElement_MatchingRemoteTag(Session session, SyncObjType objType, String remoteTag) {
        return first(session, objType, "remoteTag", remoteTag);
    }

    public void setSyncStateElement(Session session, SyncObjType objType, Integer objUnid, String remoteTag) {
        SyncStateElement e = first(session, objType, "objUnid", objUnid);
        if (e == null) {
            e = new SyncStateElement();
            e.controllerUnid = controllerUnid;
            e.objType = objType;
            e.objUnid = objUnid;
        }
        e.remoteTag = remoteTag;
        session.saveOrUpdate(e);
    }
}
