/*
 * Tests the data stream trace list plugin against the four traces seeded in TRACES: which buttons
 * a row click shows, what the text download and the list export produce, and which node states the
 * flow diagram gets. Each test opens the list afresh, selects rows by trace id and drives the
 * plugin through the view's operations.
 */
package kd.isc.iscx.formplugin.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.isc.iscx.formplugin.Rows;

public class DataStreamTraceListPluginTest {

    /** Traces of the stream of each data flow: a fiber, a query and a batch of the first, a fiber of the second. */
    public static final String TRACES = "INSERT INTO t_iscx_datax_stream_trace (fid, fdata_stream_id, ftype, fdata_tag) VALUES"
            + " (701, 501, 'FiberTask', '{\"runtime\":{\"memory\":{\"values\":{\"order\":{\"qty\":3,\"billno\":\"SO-1\"}}},"
            + "\"properties\":{\"nodes\":{\"1\":{\"state\":\"completed\",\"is_start\":true}}}}}'),"
            + " (702, 501, 'StreamTask', '{\"startNodeId\":1,\"query\":101,\"connector\":11,\"params\":{\"x\":0,\"billno\":\"B1\"},\"total\":42}'),"
            + " (703, 501, 'BatchTask', NULL), (704, 502, 'FiberTask', '{\"runtime\":{\"memory\":{\"values\":{\"order\":{\"billno\":\"SO-9\"}}}}}')";

    private final DataStreamTraceListPlugin plugin = new DataStreamTraceListPlugin();

    private FormView view;

    @Before
    public void open() {
        // Reseeding before each test gives every test the same four traces, whatever an earlier
        // test did.
        Rows.reset(TRACES);
        // Opening runs registerListener, the list's data provider and first page, then
        // beforeBindData and afterBindData.
        view = FormView.openList("iscx_data_stream_trace", plugin);
    }

    @Test
    public void theDiagramButtonIsHiddenForBatchTasks() {
        plugin.listRowClick(new ListRowClickEvent(view, Rows.select(view, 703).getCurrentSelectedRowInfo()));
        // Trace 703 is a BatchTask with no data tag, so the diagram button is expected hidden; the
        // FiberTask 701 shows it again.
        assertEquals(false, view.visible.get("flow_diagram"));
        plugin.listRowClick(new ListRowClickEvent(view, Rows.select(view, 701).getCurrentSelectedRowInfo()));
        assertEquals(true, view.visible.get("flow_diagram"));
    }

    @Test
    public void tracesDownloadWithTheirVariablesOrTheStoredValues() throws Exception {
        Rows.select(view, 701);
        view.invokeOperation("download_txt");
        String text = Rows.download(view).values().iterator().next();
        // For 701 the variable is expected to appear as "order(Order)", while for 704 the test
        // expects the raw "order" under "data_tag_values".
        assertTrue(text, text.contains("\"order(Order)\":{\n\t\t\"qty\":3,"));

        Rows.select(view, 701, 704);
        view.invokeOperation("download_txt");
        Map<String, String> files = Rows.download(view);
        assertEquals("[DS-1-701.txt, DS-2-704.txt]", files.keySet().toString());
        assertTrue(files.get("DS-2-704.txt").contains("\"data_tag_values\":{\n\t\t\"order\":{"));

        System.setProperty("isc.allow.max.export", "0");
        try {
            view.invokeOperation("exportlist_expt");
            fail();
        } catch (KDBizException e) {
            // The property is cleared in finally so that later tests run without this export
            // limit.
            assertEquals("最大支持1行的导出。", e.getMessage());
        } finally {
            System.clearProperty("isc.allow.max.export");
        }
    }

    @Test
    public void diagramsShowTheTracedNodesOrTheQueryNode() {
        Rows.select(view, 701);
        view.invokeOperation("flow_diagram");
        List<Map<String, Object>> nodes = Rows.diagram(view, "nodes");
        assertEquals("completed", nodes.get(0).get("state"));
        assertEquals(true, nodes.get(0).get("isStart"));
        // Trace 701 records only node 1, so the diagram's other node is expected to read
        // unexecuted.
        assertEquals("unexecuted", nodes.get(1).get("state"));

        Rows.select(view, 702);
        view.invokeOperation("flow_diagram");
        nodes = Rows.diagram(view, "nodes");
        assertEquals("completed", nodes.get(0).get("state"));
        // For the query trace 702, startNodeId 1 marks node 1 completed and leaves the next node
        // with no state.
        assertEquals(null, nodes.get(1).get("state"));

        view.invokeOperation("show_data_stream");
        // The two diagrams already took shownForms 0 and 1, so entry 2 is the stream list,
        // filtered by 702's stream id 501.
        assertEquals(501L, ((ListShowParameter) view.shownForms.get(2)).getFilter().getValue());
    }
}
