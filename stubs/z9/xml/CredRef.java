// Stand-in for the host (z9 access-control server): reference to a credential.
package z9.xml;

import z9.om.cred.Cred;

public class CredRef extends Ref {
    public CredRef(Cred o) {
        super("Cred", o.unid);
    }
}
