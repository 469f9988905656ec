// Stand-in for the host (z9 access-control server): the device of an event, embedded in an Evt.
package z9.om.evt;

import javax.persistence.*;

@Embeddable
public class EvtDevRef {
    @Column(name = "evtDevRef_unid") public Integer unid;

    public EvtDevRef() {
    }

    public EvtDevRef(Integer unid) {
        this.unid = unid;
    }

    @Override
    public String toString() {
        return "Dev[" + unid + "]";
    }
}
