/*
 * Drives the data stream list. After binding, it colours state cells red. The retry, view_log,
 * view_trace and terminate operations act on the rows whose operation succeeded, and the number
 * link opens a data flow process. The list data provider is replaced: it reads each page through
 * the base provider, and any row whose state is "R" and was last modified more than 30 seconds ago
 * is switched to "B". The switch is made both in the returned rows and in table
 * t_iscx_datax_stream, so the page shows the written state without a reload.
 */
package kd.isc.iscx.formplugin.runtime;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.misc.StringUtil;
import kd.isc.iscx.formplugin.res.df.DataFlowEditorUtil;
import kd.isc.iscx.platform.core.res.runtime.DataFlowHelper;

public class DataStreamListPlugin extends AbstractListPlugin {

    @Override
    public void afterBindData(EventObject e) {
        // Styling runs in afterBindData, when the current page's rows are available to read.
        setListUnitStyle();
        super.afterBindData(e);
    }

    /**
     * Marks the state cell red for every row of the current page whose value at position 10 is
     * "F". The style row index is the row's position in the page.
     */
    private void setListUnitStyle() {
        List<CellStyle> cellStyles = new ArrayList<>();
        BillList billList = this.getView().getControl("billlistap");
        // Fetches the current page's rows, from the page's first row up to the page's row count.
        int start = billList.getCurrentPageIndex() * billList.getPageSize();
        List<List<Object>> rows = (List) billList.getQingData(start, billList.getCurrentListAllRowCollection().size()).get("rows");
        for (int i = 0; i < rows.size(); i++) {
            List<Object> row = rows.get(i);
            String state = D.s(row.get(10));
            if ("F".equals(state)) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setFieldKey("state");
                cellStyle.setRow(i);
                cellStyle.setForeColor("rgb(251,35,35)");
                cellStyles.add(cellStyle);
            }
        }
        // The list is passed even when it is empty, which happens when no row on the page matches.
        billList.setCellStyle(cellStyles);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Each branch is chosen by operation key; any other key gets only the base handling.
        if ("retry".equals(e.getOperateKey())) {
            sendRetryJobs(e);
        } else if ("view_log".equals(e.getOperateKey())) {
            FormOpener.showList(this, "iscx_data_stream_log", "data_stream", e);
        } else if ("view_trace".equals(e.getOperateKey())) {
            FormOpener.showList(this, "iscx_data_stream_trace", "data_stream", e);
        } else if ("terminate".equals(e.getOperateKey())) {
            cancelJobs(e);
        }
    }

    private void cancelJobs(AfterDoOperationEventArgs e) {
        // Only rows whose terminate operation succeeded are handled; a null list means there is
        // nothing to do.
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        if (ids != null) {
            for (Object id : ids) {
                // Each id is converted to long and terminated one at a time; whether a stream
                // actually stops is decided inside tryTerminate.
                DataFlowHelper.tryTerminate(D.l(id));
            }
        }
    }

    private void sendRetryJobs(AfterDoOperationEventArgs e) {
        List ids = e.getOperationResult().getSuccessPkIds();
        // retry returns how many background jobs it submitted. Zero shows a tip about which tasks
        // can be retried; any other count is named in the success message, so 3 gives a message
        // saying 3 streams were submitted.
        int jobs = DataFlowHelper.retry(ids);
        if (jobs == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("只有失败、创建中的任务支持重试。", "DataStreamListPlugin_0", "isc-iscx-platform-formplugin"));
        } else {
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("本次重试操作一共提交了%s个数据流的后台任务，请稍候刷新列表查看状态。", "DataStreamListPlugin_3", "isc-iscx-platform-formplugin"), jobs));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if ("number".equalsIgnoreCase(fieldName)) {
            // Cancelling the event stops the default link action, so only the data flow process
            // opens.
            args.setCancel(true);
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            // The key comes from the selected row of the clicked list; an id of zero or less opens
            // nothing.
            long id = D.l(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
            if (id > 0) {
            	DataFlowEditorUtil.openDataFlowProcess(this, id);
            }
        }
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Installing this provider makes every page load pass through the state correction in
        // getData.
        args.setListDataProvider(new DataStreamListDataProvider());
    }

    static class DataStreamListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Only the rows of the requested page are read and checked, not the whole table.
            DynamicObjectCollection rows = super.getData(start, limit);
            long now = System.currentTimeMillis();
            List<Object> ids = new ArrayList<>(rows.size());
            for (DynamicObject row : rows) {
                // Example: with modifytime 1,000,000 ms and now 1,030,001 ms, 1,030,000 is below
                // now and the row becomes B. At now 1,020,000 ms it stays R.
                if ("R".equals(row.get("state")) && D.t(row.get("modifytime")).getTime() + 30000 < now) {
                    // The in-memory row is changed too, so the page shows B without reading the
                    // table again.
                    row.set("state", "B");
                    ids.add(row.get("id"));
                }
            }
            // Nothing is written when no row qualified, which also avoids building an empty IN
            // list.
            if (!ids.isEmpty()) {
                // The qualifying ids of this page are joined into the IN clause text.
                String sql = "UPDATE t_iscx_datax_stream SET fstate='B' WHERE fid IN(" + StringUtil.join(ids) + ")";
                Connection cn = TX.getConnection("ISCB", false);
                try {
                    DbUtil.executeUpdate(cn, sql);
                } finally {
                    // The connection is closed in finally, so it is released even when the update
                    // fails.
                    DbUtil.close(cn, true);
                }
            }
            return rows;
        }

    }

}
