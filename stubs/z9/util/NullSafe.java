// Stand-in for the host (z9 access-control server): null-safe helpers.
package z9.util;

import java.util.Objects;

public final class NullSafe {
    private NullSafe() {
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
