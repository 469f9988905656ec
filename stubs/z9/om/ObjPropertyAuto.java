// Stand-in for the host (z9 access-control server): property names of persisted classes, for Criteria paths.
package z9.om;

public final class ObjPropertyAuto {
    private ObjPropertyAuto() {
    }

    public interface Property {
        String name();

        default String getPropertyName() {
            return name();
        }
    }

    public enum Evt implements Property { evtDevRef, evtCode, hwTime }

    public enum EvtDevRef implements Property { unid }

    public enum Cred implements Property { cardPin }

    public enum CardPin implements Property { credNum, pin }

    public enum CredHolder implements Property { pin }
}
