// Stand-in for the host (z9 access-control server): log formatting.
package z9.util;

import z9.om.evt.Evt;

public final class Logging {
    private Logging() {
    }

    public static String evtToString(Evt e) {
        if (e == null)
            return "null";
        return "Evt[" + e.unid + "] " + e.evtCode + (e.evtSubCode == null ? "" : "/" + e.evtSubCode)
                + " dev=" + e.evtDevRef + " hwTime=" + e.hwTime + " externalId=" + e.externalId
                + (e.externalEvtCodeId == null ? "" : " externalEvtCodeId=" + e.externalEvtCodeId)
                + (e.cred == null ? "" : " cred=" + e.cred.unid) + (e.credHolder == null ? "" : " credHolder=" + e.credHolder.unid);
    }
}
