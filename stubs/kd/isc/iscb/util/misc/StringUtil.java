// Replaces the base library (kd.isc.iscb), which cannot be had here: text helpers.
package kd.isc.iscb.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtil {

    /** The stack trace of an error. */
    public static String toString(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /** The text cut to at most max characters. */
    public static String trim(String text, int max) {
        return text == null || text.length() <= max ? text : text.substring(0, max);
    }
}
