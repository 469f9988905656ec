// Stand-in for the host (z9 access-control server): reference to a site.
package z9.xml;

import z9.om.Site;

public class SiteRef extends Ref {
    public SiteRef(Site o) {
        super("Site", o.unid);
    }
}
