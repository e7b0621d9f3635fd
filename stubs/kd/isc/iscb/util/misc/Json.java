// Replaces the base library (kd.isc.iscb), which cannot be had here: JSON text to maps and lists.
package kd.isc.iscb.util.misc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

public class Json {

    /** Maps keep the order of the text; blank text gives null. */
    public static Object toObject(String text) {
        return text == null || text.trim().isEmpty() ? null : JSON.parse(text, Feature.OrderedField);
    }
}
