/*
 * Tests the data-stream list. Showing the list turns streams left running for more than about 30
 * seconds into state B, both on screen and in the table, and paints failed rows red on whichever
 * page is shown. It also checks which states retry and terminate act on, and that the log, trace
 * and instance-diagram forms open for the selected streams.
 */
package kd.isc.iscx.formplugin.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.FormView;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscx.formplugin.Rows;

public class DataStreamListPluginTest {

    private final DataStreamListPlugin plugin = new DataStreamListPlugin();

    private FormView view;

    @Before
    public void open() {
        // 503 and 504 are running, last modified 31 and 29 seconds ago, which brackets the
        // 30-second limit; 505 is in state C. COMMON adds 501 (S) and 502 (F).
        Rows.reset("INSERT INTO t_iscx_datax_stream (fid, fnumber, fdata_flow_def, fstate, fmodifytime) VALUES"
                + " (503, 'DS-3', 301, 'R', DATEADD(SECOND, -31, CURRENT_TIMESTAMP)),"
                + " (504, 'DS-4', 301, 'R', DATEADD(SECOND, -29, CURRENT_TIMESTAMP)), (505, 'DS-5', 301, 'C', CURRENT_TIMESTAMP)");
        view = FormView.openList("iscx_data_stream", plugin);
    }

    private List<String> states(Object... ids) {
        List<String> states = new ArrayList<>();
        for (Object id : ids) {
            states.add(BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream").getString("state"));
        }
        return states;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aStreamLeftRunningOver30SecondsIsShownAndStoredAsB() {
        BillList list = view.getControl("billlistap");
        // Rows come in the order 501, 502, 503, 504, 505, and column 10 is the state: 503 reads B
        // and 504 still reads R. Only row 1 (502, state F) is coloured.
        List<List<Object>> rows = (List<List<Object>>) list.getQingData(0, 10).get("rows");
        assertEquals("B", rows.get(2).get(10));
        assertEquals("R", rows.get(3).get(10));
        assertEquals("[B, R]", states(503, 504).toString());
        assertEquals("[row 1 state rgb(251,35,35)]", list.cellStyles.toString());
    }

    @Test
    public void theFailedRowsOfALaterPageAreMarked() {
        // H2's SYSTEM_RANGE makes streams 601 to 623, with only 621 failed. The red row's index
        // counts from the start of the shown page, not the whole list.
        Rows.reset("INSERT INTO t_iscx_datax_stream (fid, fnumber, fstate) SELECT X, 'DS', CASEWHEN(X = 621, 'F', 'S')"
                + " FROM SYSTEM_RANGE(601, 623)");
        view = FormView.openList("iscx_data_stream", plugin);
        view.showPage(1);
        assertEquals("[row 2 state rgb(251,35,35)]", ((BillList) view.getControl("billlistap")).cellStyles.toString());
    }

    @Test
    public void onlyFailedAndCreatingStreamsAreRetried() {
        Rows.select(view, 501, 502, 505);
        view.invokeOperation("retry");
        // 502 (F) moves to C and 505 stays C, so two tasks are submitted. 501 (S) is left alone,
        // and the second selection draws the tip.
        assertEquals("[S, C, C]", states(501, 502, 505).toString());
        Rows.select(view, 501, 503);
        view.invokeOperation("retry");
        assertEquals("[success: 本次重试操作一共提交了2个数据流的后台任务，请稍候刷新列表查看状态。, tip: 只有失败、创建中的任务支持重试。]",
                view.notifications.toString());
    }

    @Test
    public void creatingRunningAndBlockedStreamsAreTerminated() {
        Rows.select(view, 501, 502, 503, 504, 505);
        view.invokeOperation("terminate");
        // 501 (S) and 502 (F) are untouched; the running or blocked 503 and 504 and the creating
        // 505 become T.
        assertEquals("[S, F, T, T, T]", states(501, 502, 503, 504, 505).toString());
    }

    @Test
    public void logsTracesAndTheInstanceDiagramOpen() {
        Rows.select(view, 501, 502);
        view.invokeOperation("view_log");
        view.invokeOperation("view_trace");
        ListShowParameter logs = (ListShowParameter) view.shownForms.get(0);
        assertEquals("iscx_data_stream_log", logs.getFormId());
        // The log list is filtered with data_stream in the selected ids.
        assertEquals("data_stream in [501, 502]", logs.getFilter().getProperty() + " " + logs.getFilter().getCP() + " " + logs.getFilter().getValue());
        assertEquals("iscx_data_stream_trace", view.shownForms.get(1).getFormId());

        Rows.select(view, 503);
        HyperLinkClickArgs link = new HyperLinkClickArgs(new HyperLinkClickEvent(view.getControl("billlistap"), "number"));
        plugin.billListHyperLinkClick(link);
        // The hyperlink's default action is cancelled, and the instance diagram of 503 opens
        // instead.
        assertTrue(link.isCancel());
        assertEquals("数据流实例-DS-3", view.shownForms.get(2).getCaption());
        assertEquals(503L, view.shownForms.get(2).getCustomParam("form_id"));
    }
}
