// Stand-in for the host (z9 access-control server): a policy made from a template, persisted.
package z9.om.policy;

import javax.persistence.*;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class TemplatedPolicy {
    @Id @GeneratedValue public Integer unid;
    @Enumerated(EnumType.STRING) public PolicyTemplateType type;
}
