// Replaces the base library (kd.isc.iscb), which cannot be had here: joins values for scripts and SQL.
package kd.isc.iscb.util.script.misc;

import java.util.Collection;
import java.util.StringJoiner;

public class StringUtil {

    /** The values joined by commas. */
    public static String join(Collection<?> values) {
        StringJoiner joined = new StringJoiner(",");
        for (Object value : values) {
            joined.add(String.valueOf(value));
        }
        return joined.toString();
    }
}
