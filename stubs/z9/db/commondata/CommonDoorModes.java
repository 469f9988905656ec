// Stand-in for the host (z9 access-control server): the door mode of each door mode type.
package z9.db.commondata;

import z9.om.dev.types.DoorMode;
import z9.om.dev.types.DoorModeStaticState;
import z9.om.dev.types.DoorModeType;

public final class CommonDoorModes {
    private CommonDoorModes() {
    }

    public static DoorMode forDoorModeType(DoorModeType t) {
        if (t == null)
            return null;
        switch (t) {
            case UNLOCKED:
                return new DoorMode(DoorModeStaticState.UNLOCKED, false);
            case FIRST_CRED_UNLOCK:
                return new DoorMode(DoorModeStaticState.LOCKED, true);
            default: // LOCKED, CARD_ONLY
                return new DoorMode(DoorModeStaticState.LOCKED, false);
        }
    }
}
