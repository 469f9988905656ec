// Stand-in for the host (z9 access-control server): reference to a privilege.
package z9.xml;

import z9.om.cred.priv.Priv;

public class PrivRef extends Ref {
    public PrivRef(Priv o) {
        super("Priv", o.unid);
    }
}
