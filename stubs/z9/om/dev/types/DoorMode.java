// Stand-in for the host (z9 access-control server): a door mode.
package z9.om.dev.types;

public class DoorMode {
    public final DoorModeStaticState staticState;
    public final Boolean firstCredUnlock;

    public DoorMode(DoorModeStaticState staticState, Boolean firstCredUnlock) {
        this.staticState = staticState;
        this.firstCredUnlock = firstCredUnlock;
    }
}
