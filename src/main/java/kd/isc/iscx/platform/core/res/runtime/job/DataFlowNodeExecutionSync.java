package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.flow.core.FlowRuntime;

public class DataFlowNodeExecutionSync {

    /**
     * The node's trace info from the runtime's "nodes" property; {state: "unexecuted"} for a node
     * that has none.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getTraceInfo(FlowRuntime runtime, String nodeId) {
        Map<String, Object> nodes = (Map<String, Object>) runtime.getProperty("nodes");
        Map<String, Object> info = nodes == null ? null : (Map<String, Object>) nodes.get(nodeId);
        if (info == null) {
            info = new HashMap<String, Object>();
            info.put("state", "unexecuted");
        }
        return info;
    }
}
