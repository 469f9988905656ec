// Stand-in for the host (z9 access-control server): the common holiday types, by tag, in order.
package z9.db.commondata;

import java.util.List;
import z9.om.sched.HolType;

public final class CommonHolTypes {
    private static final List<String> TAGS = List.of("HOL_A", "HOL_B", "HOL_C", "HOL_D", "HOL_E", "HOL_F", "HOL_G", "HOL_H");

    private CommonHolTypes() {
    }

    public static Integer toOrdinal(HolType holType) {
        return holType == null ? null : toOrdinal(holType.tag);
    }

    public static Integer toOrdinal(String tag) {
        int i = TAGS.indexOf(tag);
        return i < 0 ? null : i;
    }
}
