// Replaces the base library (kd.isc.iscb), which cannot be had here: a variable of a flow, with its attributes.
package kd.isc.iscb.util.flow.core;

import java.util.HashMap;
import java.util.Map;

public class Variable {

    private final String name;

    private final Map<String, Object> attributes = new HashMap<>();

    public Variable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }
}
