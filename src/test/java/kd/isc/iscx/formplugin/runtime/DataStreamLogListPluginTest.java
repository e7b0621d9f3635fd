/*
 * Tests the data-stream log list. The task type decides whether the diagram button shows, and
 * exports are capped at a row count that is never below one. A single selected log downloads as
 * one text file and several download as a zip. It also checks how a log's runtime properties or
 * its node column mark nodes and edges on the flow diagram.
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

public class DataStreamLogListPluginTest {

    private final DataStreamLogListPlugin plugin = new DataStreamLogListPlugin();

    private FormView view;

    @Before
    public void open() {
        // Log 601 is a fiber task of stream 501. Its runtime holds variable order, edge results
        // keyed "src-dst", and node states for node 1 (completed, start) and node 2 (failed), plus
        // error text. 602 is a stream task on node 2 with data {startNodeId: 2}, 603 is a batch
        // task, and 604 is a fiber task of stream 502 with values only.
        Rows.reset("INSERT INTO t_iscx_datax_stream_log (fid, fdata_stream_id, ftask_type, ftask_context_tag, fdata_tag, fnode, ferror_tag) VALUES"
                + " (601, 501, 'FiberTask', '{\"runtime\":{\"memory\":{\"values\":{\"order\":{\"billno\":\"SO-1\"}}},\"properties\":{"
                + "\"trans\":{\"1-2\":true,\"2-3\":false,\"3\":true},\"nodes\":{\"1\":{\"state\":\"completed\",\"is_start\":true},"
                + "\"2\":{\"state\":\"failed\"}}}}}', NULL, 2, 'java.lang.IllegalStateException'),"
                + " (602, 501, 'StreamTask', NULL, '{\"startNodeId\":2}', 2, NULL), (603, 501, 'BatchTask', NULL, NULL, 1, NULL),"
                + " (604, 502, 'FiberTask', '{\"runtime\":{\"memory\":{\"values\":{\"order\":{\"billno\":\"SO-9\"}}}}}', NULL, 1, NULL)");
        view = FormView.openList("iscx_data_stream_log", plugin);
    }

    @Test
    public void theDiagramButtonIsHiddenForBatchTasks() {
        // A batch-task row hides the diagram button; a fiber-task row shows it again.
        plugin.listRowClick(new ListRowClickEvent(view, Rows.select(view, 603).getCurrentSelectedRowInfo()));
        assertEquals(false, view.visible.get("flow_diagram"));
        plugin.listRowClick(new ListRowClickEvent(view, Rows.select(view, 601).getCurrentSelectedRowInfo()));
        assertEquals(true, view.visible.get("flow_diagram"));
    }

    @Test
    public void theExportCapIsAtLeastOneRow() {
        // A cap of 0 is raised to 1. The one-row export succeeds (one URL), and the two-row export
        // throws; the finally block clears the property so other tests see the default.
        System.setProperty("isc.allow.max.export", "0");
        try {
            Rows.select(view, 601);
            view.invokeOperation("download_zip");
            Rows.select(view, 601, 602);
            view.invokeOperation("download_zip");
            fail();
        } catch (KDBizException e) {
            assertEquals("最大支持1行的导出。", e.getMessage());
            assertEquals(1, view.openedUrls.size());
        } finally {
            System.clearProperty("isc.allow.max.export");
        }
    }

    @Test
    public void logsDownloadWithTheirVariablesOrTheStoredValues() throws Exception {
        Rows.select(view, 601);
        view.invokeOperation("download_txt");
        // One row gives a plain text file. The variable is keyed by name and label from model 101,
        // and the error text follows the JSON after a blank line.
        String text = Rows.download(view).values().iterator().next();
        assertTrue(text, text.contains("\"order(Order)\":{\n\t\t\"billno\":\"SO-1\""));
        assertTrue(text.endsWith("}\r\n\r\njava.lang.IllegalStateException"));

        Rows.select(view, 601, 604);
        view.invokeOperation("download_txt");
        Map<String, String> files = Rows.download(view);
        // Two rows give a zip whose entries are named stream number, then log id. Flow 302's
        // variable points at a model with no resource row, so 604's values appear under
        // task_context_tag_values instead.
        assertEquals("[DS-1-601.txt, DS-2-604.txt]", files.keySet().toString());
        assertTrue(files.get("DS-2-604.txt").contains("\"task_context_tag_values\":{\n\t\t\"order\":{\n\t\t\t\"billno\":\"SO-9\""));
    }

    @Test
    public void diagramsShowTheExecutedEdgesOrTheFailedQueryNode() {
        Rows.select(view, 601);
        view.invokeOperation("flow_diagram");
        List<Map<String, Object>> edges = Rows.diagram(view, "edges");
        // Edges of flow 301 in order 1→2, then 2→3, with results read from the "1-2" and "2-3"
        // entries.
        assertEquals(true, edges.get(0).get("isSuccess"));
        assertEquals(false, edges.get(1).get("isSuccess"));
        List<Map<String, Object>> nodes = Rows.diagram(view, "nodes");
        assertEquals("completed", nodes.get(0).get("state"));
        assertEquals(true, nodes.get(0).get("isStart"));
        assertEquals("failed", nodes.get(1).get("state"));
        // Node 3 has no entry under nodes, so it shows as unexecuted.
        assertEquals("unexecuted", nodes.get(2).get("state"));

        Rows.select(view, 602);
        view.invokeOperation("flow_diagram");
        nodes = Rows.diagram(view, "nodes");
        // A stream task has no runtime. Only its node (2) is marked failed, titled with the log's
        // data and flagged as the start; other nodes get no state at all.
        assertEquals(null, nodes.get(0).get("state"));
        assertEquals("failed", nodes.get(1).get("state"));
        assertEquals("{\"startNodeId\":2}", nodes.get(1).get("title"));
        assertEquals(true, nodes.get(1).get("isStart"));

        view.invokeOperation("show_data_stream");
        // Index 2, because the two diagrams were shown first.
        ListShowParameter streams = (ListShowParameter) view.shownForms.get(2);
        assertEquals("iscx_data_stream", streams.getFormId());
        assertEquals(501L, streams.getFilter().getValue());
    }
}
