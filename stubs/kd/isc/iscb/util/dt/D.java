// Replaces the base library (kd.isc.iscb), which cannot be had here: conversions of loose values.
package kd.isc.iscb.util.dt;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class D {

    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    public static long l(Object value) {
        String text = s(value);
        return value instanceof Number ? ((Number) value).longValue() : text == null ? 0 : Long.parseLong(text.trim());
    }

    public static int i(Object value) {
        return (int) l(value);
    }

    /** The text of a value; null for null and for "". */
    public static String s(Object value) {
        String text = value == null ? null : value.toString();
        return text == null || text.isEmpty() ? null : text;
    }

    /** True for true, a non-zero number, "true" and "1". */
    public static boolean x(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return value instanceof Boolean ? (Boolean) value : "true".equals(s(value)) || "1".equals(s(value));
    }

    /** A date, or millis as a date. */
    public static Date t(Object value) {
        return value instanceof Number ? new Date(((Number) value).longValue()) : (Date) value;
    }
}
