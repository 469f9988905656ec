// Stand-in for the host (z9 access-control server): object-model helpers.
package z9.meta;

import org.hibernate.Hibernate;

public final class ObjectModel {
    private ObjectModel() {
    }

    public static <T> T proxySafeCast(Object o, Class<T> clazz) {
        return clazz.cast(Hibernate.unproxy(o));
    }
}
