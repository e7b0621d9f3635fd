package kd.isc.iscx.platform.core.res.runtime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.ResourceUtil;

/**
 * Restores the runtime of a data stream's flow from what a log or a trace kept of it.
 */
public class RuntimeUtil {

    /**
     * The runtime kept in an error log's task_context_tag.
     */
    public static FlowRuntime loadErrorLogRuntime(long logId) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "iscx_data_stream_log");
        return restore(log.getDynamicObject("data_stream"), log.getString("task_context_tag"));
    }

    /**
     * The runtime kept in a trace's data_tag.
     */
    public static FlowRuntime loadSuccessLogRuntime(long traceId) {
        DynamicObject trace = BusinessDataServiceHelper.loadSingle(traceId, "iscx_data_stream_trace");
        return restore(trace.getDynamicObject("data_stream"), trace.getString("data_tag"));
    }

    /**
     * The context holds runtime.memory.values and runtime.properties; the variables, each with its
     * data model, come from the stream's data flow define.
     */
    @SuppressWarnings("unchecked")
    private static FlowRuntime restore(DynamicObject dataStream, String contextTag) {
        Map<String, Object> runtime = (Map<String, Object>) ((Map<String, Object>) Json.toObject(contextTag)).get("runtime");
        Map<String, Object> memory = (Map<String, Object>) runtime.get("memory");
        DynamicObject define = BusinessDataServiceHelper.loadSingle(dataStream.getLong("data_flow_def"),
                "iscx_data_flow_define");
        List<Map<String, Object>> defined = (List<Map<String, Object>>) ((Map<String, Object>) Json
                .toObject(define.getString("define_json_tag"))).get("variables");
        Map<String, Variable> variables = new LinkedHashMap<String, Variable>();
        for (Map<String, Object> v : defined == null ? Collections.<Map<String, Object>>emptyList() : defined) {
            Variable variable = new Variable(D.s(v.get("name")));
            variable.setAttribute("data_model", ResourceUtil.getResource(D.l(v.get("data_model"))));
            variables.put(variable.getName(), variable);
        }
        return new FlowRuntime(variables, (Map<String, Object>) memory.get("values"),
                (Map<String, Object>) runtime.get("properties"));
    }
}
