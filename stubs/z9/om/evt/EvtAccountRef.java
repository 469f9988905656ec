// Stand-in for the host (z9 access-control server): the account of an event, embedded in an Evt.
package z9.om.evt;

import javax.persistence.*;
import z9.om.Account;

@Embeddable
public class EvtAccountRef {
    @Column(name = "evtAccountRef_unid") public Integer unid;

    public EvtAccountRef() {
    }

    public EvtAccountRef(Account account) {
        this.unid = account.unid;
    }

    @Override
    public String toString() {
        return "Account[" + unid + "]";
    }
}
