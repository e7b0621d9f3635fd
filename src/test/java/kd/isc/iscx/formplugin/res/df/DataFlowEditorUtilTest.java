/*
 * Tests the data-flow editor helpers. It checks which resource a trace form resolves, the diagram
 * details behind a stream, and the systems of a resource. It also checks how a stream's node
 * counters become each node's state and tooltip title in the instance diagram.
 */
package kd.isc.iscx.formplugin.res.df;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscx.formplugin.Rows;
import kd.isc.iscx.formplugin.runtime.DataStreamListPlugin;
import kd.isc.iscx.formplugin.runtime.DataStreamTraceFormPlugin;

public class DataFlowEditorUtilTest {

    @Before
    public void rows() {
        // Per-node counters for stream 503 on flow 301: node 1 completed 5 and took 25; node 2
        // failed 2 with leap_over 3; node 3 completed 2, failed 1 and was ommited 1; node 4 was
        // only ommited. "ommited" is the key spelling the code reads.
        Rows.reset("INSERT INTO t_iscx_datax_stream (fid, fnumber, fdata_flow_def, fstate, fcontext_tag) VALUES (503, 'DS-3', 301, 'F',"
                + " '{\"counter\":[{\"id\":1,\"completed\":5,\"elapsed\":25},{\"id\":2,\"failed\":2,\"leap_over\":3},"
                + "{\"id\":3,\"completed\":2,\"failed\":1,\"ommited\":1},{\"id\":4,\"ommited\":1}]}')");
    }

    @Test
    public void helpersReadDetailsAndSystems() {
        DataStreamTraceFormPlugin form = new DataStreamTraceFormPlugin();
        FormView view = FormView.openForm("iscx_data_stream_trace", form, "id", 101L);
        // The "id" custom parameter (101) takes precedence over the cached df_res_id (102). Once
        // id is null the cache is used, and with neither present the details are an empty map.
        view.getPageCache().put("df_res_id", "102");
        assertEquals("order", DataFlowEditorUtil.getResourceDetails(form).get("number"));
        view.getFormShowParameter().setCustomParam("id", null);
        assertEquals("stock", DataFlowEditorUtil.getResourceDetails(form).get("number"));
        view.getPageCache().clear();
        assertTrue(DataFlowEditorUtil.getResourceDetails(form).isEmpty());

        // Stream 501 leads to flow definition 301, whose stored details carry the diagram under
        // "define".
        Map<String, Object> diagram = DataFlowEditorUtil.getDetailsByDataStream(BusinessDataServiceHelper.loadSingle(501L, "iscx_data_stream"));
        assertTrue(diagram.containsKey("define"));

        assertEquals("[{id=1, number=erp, name=ERP}]", DataFlowEditorUtil.getResourceSystems(101L).toString());
        // Resource 102 has a null system, so it yields an empty list rather than a list holding an
        // empty entry.
        assertEquals(Collections.emptyList(), DataFlowEditorUtil.getResourceSystems(102L));
    }

    @Test
    public void nodeStateAndTitleComeFromTheCounter() {
        DataStreamListPlugin form = new DataStreamListPlugin();
        FormView view = FormView.openList("iscx_data_stream", form);
        DataFlowEditorUtil.openDataFlowProcess(form, 503L);
        assertEquals("数据流实例-DS-3", view.shownForms.get(0).getCaption());
        assertEquals(503L, view.shownForms.get(0).getCustomParam("dfInstId"));
        // The shown form gets the stream id as dfInstId, and as "id" the second column of flow row
        // 301 (401), not the flow id itself.
        assertEquals(401L, view.shownForms.get(0).getCustomParam("id"));
        List<Map<String, Object>> nodes = Rows.diagram(view, "nodes");
        // Traced cases: completed only gives completed, failed only gives failed, and both
        // completed and failed (node 3) give other. A node with only ommited counts stays
        // unexecuted.
        assertEquals("completed", nodes.get(0).get("state"));
        assertEquals("总耗时：25毫秒\r\n完成：5\r\n", nodes.get(0).get("title"));
        assertEquals("failed", nodes.get(1).get("state"));
        // With no elapsed counter the time line reads 0.01 ms. leap_over adds its own line, and
        // ommited is shown in brackets after the completed count.
        assertEquals("总耗时：0.01毫秒\r\n失败：2\r\n转移：3\r\n", nodes.get(1).get("title"));
        assertEquals("other", nodes.get(2).get("state"));
        assertEquals("总耗时：0.01毫秒\r\n完成：2，（忽略：1）\r\n失败：1\r\n", nodes.get(2).get("title"));
        assertEquals("unexecuted", nodes.get(3).get("state"));
        assertEquals("未执行", nodes.get(3).get("title"));
    }
}
