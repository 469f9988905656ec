// Stand-in for the host (z9 access-control server): an event, persisted.
package z9.om.evt;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.cred.Cred;
import z9.om.credholder.CredHolder;

@Entity
public class Evt {
    @Id @GeneratedValue public Integer unid;
    @Enumerated(EnumType.STRING) public EvtCode evtCode;
    @Enumerated(EnumType.STRING) public EvtSubCode evtSubCode;
    @Embedded public EvtDevRef evtDevRef;
    public Date hwTime;
    public String externalId;
    public String externalEvtCodeId;
    public String externalEvtCodeText;
    public String data;
    @ElementCollection(fetch = FetchType.EAGER) @Enumerated(EnumType.STRING)
    public Set<EvtModifier> evtModifiers = new HashSet<>();
    @Embedded public EvtCredRef evtCredRef;
    @ManyToOne public Cred cred;
    @ManyToOne public CredHolder credHolder;
    @Embedded public EvtAccountRef evtAccountRef;
}
