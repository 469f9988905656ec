// Stand-in for the host (z9 access-control server): builds an Evt.
package z9.db;

import org.joda.time.DateTime;
import z9.om.cred.Cred;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.evt.*;

public class EvtBuilder {
    private final Evt evt = new Evt();

    public EvtBuilder(EvtCode evtCode) {
        evt.evtCode = evtCode;
    }

    public Evt getEvt() {
        return evt;
    }

    public void evtAccountRef(EvtAccountRef ref) {
        evt.evtAccountRef = ref;
    }

    public void externalEvtCodeId(String s) {
        evt.externalEvtCodeId = s;
    }

    public void externalEvtCodeText(String s) {
        evt.externalEvtCodeText = s;
    }

    public void data(String s) {
        evt.data = s;
    }

    public void evtSubCode(EvtSubCode c) {
        evt.evtSubCode = c;
    }

    public void hwDateTime(DateTime t) {
        evt.hwTime = t == null ? null : t.toDate();
    }

    public void externalId(String s) {
        evt.externalId = s;
    }

    public void dev(Dev dev) {
        evt.evtDevRef = new EvtDevRef(dev.unid);
    }

    public void evtModifier(EvtModifier m) {
        evt.evtModifiers.add(m);
    }

    public void credAndCredHolder(Cred cred) {
        evt.cred = cred;
        evt.credHolder = cred.credHolder;
    }

    public void evtCredRef(EvtCredRef ref) {
        evt.evtCredRef = ref;
    }

    public void credHolder(CredHolder h) {
        evt.credHolder = h;
    }
}
