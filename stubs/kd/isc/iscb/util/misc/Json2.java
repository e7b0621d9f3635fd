// Replaces the base library (kd.isc.iscb), which cannot be had here: values to pretty JSON text.
package kd.isc.iscb.util.misc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class Json2 {

    /** Pretty JSON that keeps null values. */
    public static String toString(Object value) {
        return JSON.toJSONString(value, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
    }
}
