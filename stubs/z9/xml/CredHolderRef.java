// Stand-in for the host (z9 access-control server): reference to a credential holder.
package z9.xml;

import z9.om.credholder.CredHolder;

public class CredHolderRef extends Ref {
    public CredHolderRef(CredHolder o) {
        super("CredHolder", o.unid);
    }
}
