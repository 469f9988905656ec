// Stand-in for the host (z9 access-control server): date helpers.
package z9.util;

import java.util.Calendar;
import java.util.Date;
import org.joda.time.DateTime;

public final class Dates {
    private Dates() {
    }

    private static int get(Date date, int field) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(field);
    }

    public static int extractHours(java.sql.Time t) {
        return get(t, Calendar.HOUR_OF_DAY);
    }

    public static int extractMinutes(java.sql.Time t) {
        return get(t, Calendar.MINUTE);
    }

    public static int extractSeconds(java.sql.Time t) {
        return get(t, Calendar.SECOND);
    }

    public static int extractYear(Date d) {
        return get(d, Calendar.YEAR);
    }

    public static DateTime sqlDateToDateTime(java.sql.Date d) {
        return new DateTime(d.getTime());
    }
}
