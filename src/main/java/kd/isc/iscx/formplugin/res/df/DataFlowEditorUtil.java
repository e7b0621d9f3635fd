/*
 * Helps the data flow editor open read-only history diagrams and look up resource details. Each
 * open method loads an iscx_data_stream record, either directly or through a log record, and
 * follows data_flow_def to the iscx_data_flow_define record. It then parses define_json_tag and
 * takes its "diagram" map, whose "define" holds the "nodes" and "edges" lists. The open methods
 * write state, title and isStart into those node maps in place, and for error logs isSuccess into
 * edges, using either the stream's context counters or a FlowRuntime loaded from a log.
 * buildHistoryDiagramParams then packs the result, and iscx_res_df_flow_diagram opens in a new
 * tab.
 */
package kd.isc.iscx.formplugin.res.df;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.build.util.DataFlowUtil;
import kd.isc.iscx.platform.core.res.runtime.RuntimeUtil;
import kd.isc.iscx.platform.core.res.runtime.job.DataFlowNodeExecutionSync;

public class DataFlowEditorUtil {

	/**
	 * Scans define's nodes in order and returns the first whose "id" equals the given id by
	 * equals(), so the boxed types must match: an Integer 3 does not match a Long 3 or the string
	 * "3". When nothing matches it returns a new empty map that is not part of define, so writes
	 * into it do not reach the diagram.
	 */
	public static Map<String, Object> findNode(Map<String, Object> define, Object id) {
		List<Map<String, Object>> nodes = (List<Map<String, Object>>) define.get("nodes");
		for (Map<String, Object> node : nodes) {
			if (id.equals(node.get("id"))) {
				return node;
			}
		}
		return new HashMap<>();
	}

	/**
	 * The "id" custom parameter of the show parameter wins; only when the value derived from it is
	 * 0 does the df_res_id entry in the page cache supply the id.
	 */
	public static Map<String, Object> getResourceDetails(AbstractFormPlugin form) {
		long id = D.l(form.getView().getFormShowParameter().getCustomParam("id"));
		if (id == 0) {
			id = D.l(form.getView().getPageCache().get("df_res_id"));
		}
		return getDetailsByResourceId(id);
	}

	/**
	 * An id of 0 returns an empty map without any database load; otherwise the iscx_resource_rtm
	 * record is loaded and its merged details returned.
	 */
	public static Map<String, Object> getDetailsByResourceId(long id) {
		if(id == 0) {
			return new HashMap<>();
		}
		DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource_rtm");
		return ResourceUtil.getMergedDetails(res);
	}

	/**
	 * Here dfInstId is the iscx_data_stream id, and nodes are coloured from the counters in the
	 * stream's context_tag rather than from a log runtime.
	 */
	public static void openDataFlowProcess(AbstractFormPlugin form, long dfInstId) {
		DynamicObject dataStream = BusinessDataServiceHelper.loadSingle(dfInstId, "iscx_data_stream");
		long dataFlowDefId = dataStream.getLong("data_flow_def");
		DynamicObject dataFlowDefine = BusinessDataServiceHelper.loadSingle(dataFlowDefId, "iscx_data_flow_define",
				"data_flow_id,define_json_tag");
		Map<String, Object> defineJsonTag = (Map<String, Object>) Json.toObject(dataFlowDefine.getString("define_json_tag"));
		Map<String, Object> details = (Map<String, Object>) defineJsonTag.get("diagram");
		Map<String, Object> define = (Map<String, Object>) details.get("define");
		List<Map<String, Object>> nodes = (List<Map<String, Object>>) define.get("nodes");

		// A context_tag that parses to null gives an empty counter list, so every node keeps the
		// state and title stored in the definition.
		Map<String, Object> context = (Map<String, Object>) Json.toObject(dataStream.getString("context_tag"));
		List<Map<String, Object>> counter = prepareCounter(context);
		for (Map<String, Object> node : nodes) {
			setStateAndTitle(node, counter);
		}

		// The stream id is passed both as dfInstId and as form_id, with iscx_data_stream as the
		// entity type; the data flow id goes last and ends up under "id".
		Map<String, Object> params = buildHistoryDiagramParams(dfInstId, details, dfInstId, "iscx_data_stream", dataFlowDefine.getLong("data_flow_id"));
		FormOpener.showTabForm(form, "iscx_res_df_flow_diagram",
				String.format(ResManager.loadKDString("数据流实例-%s", "DataFlowEditorUtil_0", "isc-iscx-platform-formplugin"), dataStream.getString("number")), params, "");
	}

	/**
	 * entityType names the log entity whose record holds data_stream_id. Only the node matching
	 * nodeId is marked, with the given state and title and isStart true; every other node keeps
	 * its definition values. nodeId is boxed to Integer for findNode.
	 */
	public static void openDataFlowQueryDiagram(AbstractFormPlugin form, long dataStreamLogId, String entityType, String vueTitle, String state, int nodeId) {
		DynamicObject errorLog = BusinessDataServiceHelper.loadSingle(dataStreamLogId, entityType,
				"data_stream_id");
		DynamicObject dataStream = BusinessDataServiceHelper.loadSingle(errorLog.getLong("data_stream_id"), "iscx_data_stream",
				"data_flow_def,id,number");
		long dataFlowDefId = dataStream.getLong("data_flow_def");
		DynamicObject dataFlowDefine = BusinessDataServiceHelper.loadSingle(dataFlowDefId, "iscx_data_flow_define",
				"data_flow_id,define_json_tag");
		Map<String, Object> defineJsonTag = (Map<String, Object>) Json
				.toObject(dataFlowDefine.getString("define_json_tag"));
		Map<String, Object> details = (Map<String, Object>) defineJsonTag.get("diagram");
		Map<String, Object> define = (Map<String, Object>) details.get("define");
		Map<String, Object> node = findNode(define, nodeId);
		node.put("state", state);
		node.put("title", vueTitle);
		node.put("isStart", true);
		Map<String, Object> params = buildHistoryDiagramParams(dataStream.getLong("id"), details, dataStreamLogId, entityType, dataFlowDefine.getLong("data_flow_id"));
		FormOpener.showTabForm(form, "iscx_res_df_flow_diagram",
				String.format(ResManager.loadKDString("数据流失败日志图-%s", "DataFlowEditorUtil_1", "isc-iscx-platform-formplugin"), dataStream.getString("number")),
				params, "");
	}

	/**
	 * Returns the undecorated diagram map of the stream's data flow definition, with no state or
	 * title applied.
	 */
	public static Map<String, Object> getDetailsByDataStream(DynamicObject dataStream) {
		DynamicObject dataFlowDefine = BusinessDataServiceHelper.loadSingle(dataStream.getLong("data_flow_def"),
				"iscx_data_flow_define", "data_flow_id,define_json_tag");
		Map<String, Object> defineJsonTag = (Map<String, Object>) Json
				.toObject(dataFlowDefine.getString("define_json_tag"));
		return (Map<String, Object>) defineJsonTag.get("diagram");
	}

	public static void openDataFlowErrorLogDiagram(AbstractFormPlugin form, long dataStreamLogId) {
		DynamicObject errorLog = BusinessDataServiceHelper.loadSingle(dataStreamLogId, "iscx_data_stream_log",
				"task_context_tag,data_stream_id");
		DynamicObject dataStream = BusinessDataServiceHelper.loadSingle(errorLog.getLong("data_stream_id"), "iscx_data_stream",
				"data_flow_def,id,number");
		long dataFlowDefId = dataStream.getLong("data_flow_def");
		DynamicObject dataFlowDefine = BusinessDataServiceHelper.loadSingle(dataFlowDefId, "iscx_data_flow_define",
				"data_flow_id,define_json_tag");
		Map<String, Object> defineJsonTag = (Map<String, Object>) Json
				.toObject(dataFlowDefine.getString("define_json_tag"));
		Map<String, Object> details = (Map<String, Object>) defineJsonTag.get("diagram");
		Map<String, Object> define = (Map<String, Object>) details.get("define");
		List<Map<String, Object>> nodes = (List<Map<String, Object>>) define.get("nodes");
		List<Map<String, Object>> edges = (List<Map<String, Object>>) define.get("edges");

		// The runtime is rebuilt from this error log record; both edge and node marking below read
		// from it.
		FlowRuntime runtime = RuntimeUtil.loadErrorLogRuntime(dataStreamLogId);
		buildEdgesByRuntime(edges, runtime);
		buildNodesByRuntime(nodes, runtime);
		Map<String, Object> params = buildHistoryDiagramParams(dataStream.getLong("id"), details, dataStreamLogId,
				"iscx_data_stream_log", dataFlowDefine.getLong("data_flow_id"));
		FormOpener.showTabForm(form, "iscx_res_df_flow_diagram",
				String.format(ResManager.loadKDString("数据流失败日志图-%s", "DataFlowEditorUtil_1",
						"isc-iscx-platform-formplugin"), dataStream.getString("number")),
				params, "");
	}

	/**
	 * Reads the runtime's "trans" map, whose keys name an edge as source and target node ids
	 * joined by a dash. For example, "3-7" marks the edge from node 3 to node 7. Keys that do not
	 * split into exactly two parts, such as "3" or "3-7-9", are skipped.
	 */
	public static void buildEdgesByRuntime(List<Map<String, Object>> edges, FlowRuntime runtime) {
		Map<String, Object> trans = (Map<String, Object>) runtime.getProperty("trans");
		for (Map.Entry<String, Object> entry : trans.entrySet()) {
			String key = entry.getKey();
			String[] split = key.split("-");
			if (split.length == 2) {
				int srcNodeId = D.i(split[0]);
				int dstNodeId = D.i(split[1]);
				setExecutedEdge(edges, entry, srcNodeId, dstNodeId);
			}
		}
	}

	/**
	 * Only the first edge whose src_node_id and dst_node_id both match receives isSuccess; later
	 * edges with the same endpoints are left unchanged.
	 */
	private static void setExecutedEdge(List<Map<String, Object>> edges, Map.Entry<String, Object> entry, int srcNodeId, int dstNodeId) {
		for (Map<String, Object> edge : edges) {
			if(srcNodeId == D.i(edge.get("src_node_id")) && dstNodeId == D.i(edge.get("dst_node_id"))) {
				edge.put("isSuccess", D.x(entry.getValue()));
				break;
			}
		}
	}

	/**
	 * Node ids are passed as strings to look up trace info. The title is the whole trace map as
	 * pretty-printed JSON with null values kept, so every trace key shows up in the tooltip text.
	 */
	private static void buildNodesByRuntime(List<Map<String, Object>> nodes, FlowRuntime runtime) {
		for (Map<String, Object> node : nodes) {
			Map<String, Object> traceInfo = DataFlowNodeExecutionSync.getTraceInfo(runtime, D.s(node.get("id")));
			node.put("state", traceInfo.get("state"));
			node.put("isStart", D.x(traceInfo.get("is_start")));
			node.put("title", JSON.toJSONString(traceInfo, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
		}
	}
	
	/**
	 * Works like the error-log diagram but loads the runtime from the success trace record, and
	 * only nodes are decorated; edges keep their definition values.
	 */
	public static void openDataFlowTraceDiagram(AbstractFormPlugin form, String entityType, long dataStreamTraceId, long dataStreamId) {
		DynamicObject dataStream = BusinessDataServiceHelper.loadSingle(dataStreamId, "iscx_data_stream", "data_flow_def,id,number");
		DynamicObject dataFlowDefine = BusinessDataServiceHelper.loadSingle(dataStream.getLong("data_flow_def"), "iscx_data_flow_define", "data_flow_id,define_json_tag");
		Map<String, Object> defineJsonTag = (Map<String, Object>) Json.toObject(dataFlowDefine.getString("define_json_tag"));
		Map<String, Object> details = (Map<String, Object>) defineJsonTag.get("diagram");
        buildRuntimeDefine(dataStreamTraceId, details);
		Map<String, Object> params = buildHistoryDiagramParams(dataStream.getLong("id"), details, dataStreamTraceId, entityType, dataFlowDefine.getLong("data_flow_id"));
        FormOpener.showTabForm(form, "iscx_res_df_flow_diagram",
                String.format(ResManager.loadKDString("数据流明细图-%s", "DataFlowEditorUtil_4", "isc-iscx-platform-formplugin"), dataStream.getString("number")),
                params, "");
    }

    private static void buildRuntimeDefine(long dataStreamTraceId, Map<String, Object> details) {
        Map<String, Object> define = (Map<String, Object>) details.get("define");
        List<Map<String, Object>> nodes = (List<Map<String, Object>>) define.get("nodes");
        FlowRuntime runtime = RuntimeUtil.loadSuccessLogRuntime(dataStreamTraceId);
        buildNodesByRuntime(nodes, runtime);
    }

    /**
     * Argument order matters: dfInstId is the data stream id, formId is the record the diagram was
     * opened from, and id is the data flow id. readOnly and isHistory are always true, and define
     * is copied out of details so the diagram can read it directly.
     */
    public static Map<String, Object> buildHistoryDiagramParams(long dfInstId, Map<String, Object> details, long formId, String entityType, long id) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("dfInstId", dfInstId);
        params.put("form_id", formId);
        params.put("entityType", entityType);
        params.put("readOnly", true);
        params.put("details", details);
        params.put("define", details.get("define"));
        params.put("isHistory", true);
        return params;
    }

    private static List<Map<String, Object>> prepareCounter(Map<String, Object> context) {
        if(context == null) {
            return Collections.emptyList();
        }
        return (List<Map<String, Object>>) context.get("counter");
    }

    /**
     * Ids are compared as strings, so a counter id 5 matches a node id "5". The first matching
     * counter wins, and a node without a counter keeps its existing state and title.
     */
    private static void setStateAndTitle(Map<String, Object> node, List<Map<String, Object>> counter) {
        for (Map<String, Object> c : counter) {
            if(D.s(c.get("id")).equals(D.s(node.get("id")))) {
                node.put("state", buildState(c));
                node.put("title", buildTitle(c));
                break;
            }
        }
    }

    /**
     * Worked cases: completed 4 with failed and terminated 0 gives "completed"; failed 2 with
     * completed and terminated 0 gives "failed"; all three 0 gives "unexecuted". Mixes such as
     * completed 3 with failed 1, or any terminated count above 0, give "other". leap_over and the
     * omitted count are not read here.
     */
    private static String buildState(Map<String, Object> c) {
        int completed = D.i(c.get("completed"));
        int failed = D.i(c.get("failed"));
        int terminated = D.i(c.get("terminated"));
        if(completed == 0 && terminated == 0 && failed > 0) {
            return "failed";
        } else if(failed == 0 && terminated == 0 && completed > 0) {
            return "completed";
        } else if(failed + completed + terminated == 0) {
            return "unexecuted";
        }
        return "other";
    }

    /**
     * Builds CRLF-separated lines. For example, elapsed 0, completed 5, ommited 2 and failed 1
     * gives a total-time line showing 0.01 ms, a completed line of 5 with the omitted count 2
     * appended, and a failed line of 1. The omitted count appears only when completed is above 0.
     */
    private static String buildTitle(Map<String, Object> c) {
        int elapsed = D.i(c.get("elapsed"));
        int completed = D.i(c.get("completed"));
        int omitted = D.i(c.get("ommited"));
        int failed = D.i(c.get("failed"));
        int terminated = D.i(c.get("terminated"));
        int leapOver = D.i(c.get("leap_over"));
        StringBuilder sb = new StringBuilder();
        // leap_over counts as execution here, but the omitted count does not, so a counter with
        // only omitted entries yields the not-executed text.
        if(completed + failed + terminated + leapOver == 0) {
            return ResManager.loadKDString("未执行", "DataFlowEditorUtil_5", "isc-iscx-platform-formplugin");
        }
        sb.append(ResManager.loadKDString("总耗时：", "DataFlowEditorUtil_6", "isc-iscx-platform-formplugin"))
                .append(elapsed > 0 ? elapsed : "0.01")
                .append(ResManager.loadKDString("毫秒", "DataFlowEditorUtil_12", "isc-iscx-platform-formplugin"))
                .append("\r\n");
        if (completed > 0) {
            sb.append(ResManager.loadKDString("完成：", "DataFlowEditorUtil_8", "isc-iscx-platform-formplugin")).append(completed);
            if (omitted > 0) {
                sb.append('\uff0c');
                sb.append(String.format(ResManager.loadKDString("（忽略：%s）", "DataFlowEditorUtil_9", "isc-iscx-platform-formplugin"), omitted));
            }
            sb.append("\r\n");
        }
        if (failed > 0) {
            sb.append(ResManager.loadKDString("失败：", "DataFlowEditorUtil_10", "isc-iscx-platform-formplugin")).append(failed).append("\r\n");
        }
        if (terminated > 0) {
            sb.append(ResManager.loadKDString("撤销：", "DataFlowEditorUtil_11", "isc-iscx-platform-formplugin")).append(terminated).append("\r\n");
        }
        if (leapOver > 0) {
            sb.append(ResManager.loadKDString("转移：", "DataFlowEditorUtil_14", "isc-iscx-platform-formplugin")).append(leapOver).append("\r\n");
        }
        return sb.toString();
    }

	/**
	 * 获取资源的业务系统列表
	 * @param resourceId 资源ID
	 * @return 业务系统列表
	 */
	public static List<Map<String, Object>> getResourceSystems(long resourceId){
		// Passes the call straight to DataFlowUtil with no conversion of the id or the result.
		return DataFlowUtil.getResourceSystems(resourceId);
	}

}
