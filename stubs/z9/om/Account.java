// Stand-in for the host (z9 access-control server): an account (tenant), persisted.
package z9.om;

import javax.persistence.*;

@Entity
public class Account {
    @Id @GeneratedValue public Integer unid;
}
