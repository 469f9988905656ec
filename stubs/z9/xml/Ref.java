// Stand-in for the host (z9 access-control server): common part of the references to persisted objects, e.g. Door[12].
package z9.xml;

public abstract class Ref {
    private final String type;
    private final Integer unid;

    protected Ref(String type, Integer unid) {
        this.type = type;
        this.unid = unid;
    }

    public Integer getUnid() {
        return unid;
    }

    @Override
    public String toString() {
        return type + "[" + unid + "]";
    }
}
