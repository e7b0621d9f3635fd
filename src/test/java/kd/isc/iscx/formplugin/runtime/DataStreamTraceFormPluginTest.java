/*
 * Tests the data-stream trace form opened on a single trace. A fiber trace lists its variables
 * with model, system, catalog and labelled values, and a query trace fills its model, connector,
 * parameters, node and total. From the trace the form opens the resource viewer, the flow diagram,
 * the stream list and a text download.
 */
package kd.isc.iscx.formplugin.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.isc.iscx.formplugin.Rows;

public class DataStreamTraceFormPluginTest {

    @Before
    public void rows() {
        // The shared trace rows are put in along with connector 11, which the query trace refers
        // to.
        Rows.reset(DataStreamTraceListPluginTest.TRACES, "INSERT INTO t_iscx_connector VALUES (11, 'erp_db', 'ERP database')");
    }

    @Test
    public void aFiberTraceShowsItsVariables() {
        FormView view = FormView.openForm("iscx_data_stream_trace", new DataStreamTraceFormPlugin(), "pk_id", 701L);
        DynamicObject row = view.getModel().getEntryEntity("variables").get(0);
        // The variable row joins resource 101 (Order, catalog Sales, system ERP). Values use the
        // field label where one exists (Bill no) and the field name otherwise (qty).
        assertEquals("order | Order | ERP | Sales | Bill no=SO-1, qty=3", row.get("number") + " | " + row.get("name") + " | "
                + row.get("system") + " | " + row.get("catalog") + " | " + row.get("var_data"));
        assertTrue(row.getString("var_data_tag").contains("\"billno\":\"SO-1\""));
        // Filling the variables entry while loading does not mark the model as changed.
        assertFalse(((DataModel) view.getModel()).isDataChanged());

        // The current row must be set first; the click opens the viewer for that row's resource.
        view.getModel().setEntryCurrentRowIndex("variables", 0);
        view.getControl("resource").fireClick();
        assertEquals("iscx_res_viewer", view.shownForms.get(0).getFormId());
        assertEquals(101L, view.shownForms.get(0).getCustomParam("id"));
    }

    @Test
    public void aQueryTraceShowsItsQuery() {
        FormView view = FormView.openForm("iscx_data_stream_trace", new DataStreamTraceFormPlugin(), "pk_id", 702L);
        assertEquals("order", view.getModel().getValue("data_model").toString());
        assertEquals("erp_db", view.getModel().getValue("connector").toString());
        assertEquals("Bill no=B1", view.getModel().getValue("query_params"));
        assertEquals(1, view.getModel().getValue("node_id"));
        assertEquals(42, view.getModel().getValue("total"));

        view.invokeOperation("flow_diagram");
        assertEquals("completed", Rows.diagram(view, "nodes").get(0).get("state"));
        view.invokeOperation("show_data_stream");
        // Index 1, because the diagram was shown first.
        assertEquals(501L, ((ListShowParameter) view.shownForms.get(1)).getFilter().getValue());
        view.invokeOperation("download_txt");
        assertEquals(1, view.openedUrls.size());
    }
}
