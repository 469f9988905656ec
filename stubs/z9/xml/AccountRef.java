// Stand-in for the host (z9 access-control server): reference to an account.
package z9.xml;

import z9.om.Account;

public class AccountRef extends Ref {
    public AccountRef(Account o) {
        super("Account", o.unid);
    }
}
