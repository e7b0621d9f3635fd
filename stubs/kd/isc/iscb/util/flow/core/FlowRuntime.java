// Replaces the base library (kd.isc.iscb), which cannot be had here: holds a restored flow's variables, their values and the runtime's
// properties; no engine runs here.
package kd.isc.iscb.util.flow.core;

import java.util.Map;

public class FlowRuntime {

    public static class Flow {

        private final Map<String, Variable> variables;

        Flow(Map<String, Variable> variables) {
            this.variables = variables;
        }

        public Map<String, Variable> getVariables() {
            return variables;
        }
    }

    private final Flow flow;

    private final Map<String, Object> values;

    private final Map<String, Object> properties;

    public FlowRuntime(Map<String, Variable> variables, Map<String, Object> values, Map<String, Object> properties) {
        this.flow = new Flow(variables);
        this.values = values;
        this.properties = properties;
    }

    public Flow getFlow() {
        return flow;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }
}
