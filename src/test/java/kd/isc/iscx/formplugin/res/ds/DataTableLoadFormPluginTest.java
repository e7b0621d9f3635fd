/*
 * Tests the table-load resource form. Opening a saved resource binds its details JSON to the
 * fields and locks the input, and saving writes the edited details and a resource type back. It
 * also covers how EXTENDS mode locks the form, picking fields through a chooser and its close
 * callback, and the save-time checks on candidate keys and batch size.
 */
package kd.isc.iscx.formplugin.res.ds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.formplugin.Rows;

public class DataTableLoadFormPluginTest {

    /**
     * This is the plugin the view was opened with, so closedCallBack is called on the same
     * instance; tests that open other views use fresh plugins.
     */
    private final DataTableLoadFormPlugin plugin = new DataTableLoadFormPlugin();

    private FormView view;

    @Before
    public void open() {
        // Resource 201 stores input 101, batch size 100, _INSERT and billno as a candidate key,
        // but no output. Resource 203 has no details at all.
        Rows.reset("INSERT INTO t_iscx_resource (fid, fnumber, fdetails_tag) VALUES (201, 'load', '{\"input\":{\"id\":101},"
                + "\"batch_size\":100,\"data_action\":\"_INSERT\",\"fields\":[{\"field_name\":\"billno\",\"is_candidate_key\":true}]}'),"
                + " (203, 'new', NULL)");
        view = FormView.openForm("iscx_res_table_load", plugin, "id", 201L);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theSavedResourceIsBoundAndSavedBack() {
        assertEquals("order", view.getModel().getValue("input").toString());
        // The output shows order even though none is stored, so it is filled from the input.
        assertEquals("order", view.getModel().getValue("output").toString());
        assertEquals(100, view.getModel().getValue("batch_size"));
        assertEquals("_INSERT", view.getModel().getValue("data_action"));
        assertEquals("billno", view.getModel().getEntryEntity("fields").get(0).get("field_name"));
        assertEquals(false, view.enabled.get("input"));

        view.getModel().setValue("batch_size", 5);
        // Saving serialises the form back into details_tag, now including the output as {number:
        // order}, and sets the resource type.
        assertTrue(view.invokeOperation("save"));
        DynamicObject res = BusinessDataServiceHelper.loadSingle(201L, "iscx_resource");
        Map<String, Object> details = (Map<String, Object>) Json.toObject(res.getString("details_tag"));
        // The number comes back from JSON as the Integer 5, which is why the assertion compares
        // against an int.
        assertEquals(5, details.get("batch_size"));
        assertEquals("order", ((Map<String, Object>) details.get("output")).get("number"));
        assertEquals("billno", ((List<Map<String, Object>>) details.get("fields")).get(0).get("field_name"));
        assertEquals("DataLoad.TableAction", res.getString("type"));
    }

    @Test
    public void extendsModeLocksTheModelsAndTheAction() {
        // A separate view opened in EXTENDS mode; it locks the action and hides the bar item.
        view = FormView.openForm("iscx_res_table_load", new DataTableLoadFormPlugin(), "id", 201L, "mode", "EXTENDS");
        assertEquals(false, view.enabled.get("data_action"));
        assertEquals(false, view.visible.get("advconbaritemap5"));
    }

    @Test
    public void selectFieldsNeedsAnInputAndAddsTheChosenFields() {
        FormView empty = FormView.openForm("iscx_res_table_load", new DataTableLoadFormPlugin(), "id", 203L);
        // Resource 203 has no input, so the operation is refused with a tip before any chooser
        // opens. Nothing is disabled either, unlike 201, where the input is locked.
        assertFalse(empty.invokeOperation("select_fields"));
        assertEquals("[tip: 请先选择表结构模型。]", empty.notifications.toString());
        assertTrue(empty.shownForms.isEmpty());
        assertTrue(empty.enabled.isEmpty());

        assertTrue(view.invokeOperation("select_fields"));
        FormShowParameter chooser = view.shownForms.get(0);
        assertEquals("iscx_res_field_select", chooser.getFormId());
        // The chooser is told which model to list fields from: the input's id, 101.
        assertEquals(101L, chooser.getCustomParam("resourceId"));
        // The callback is simulated with one chosen field. It is appended after billno, at index
        // 1.
        plugin.closedCallBack(new ClosedCallBackEvent(view, chooser.getCloseCallBack(),
                Collections.singletonList(Collections.singletonMap("fullnumber", "qty"))));
        assertEquals("qty", view.getModel().getEntryEntity("fields").get(1).get("field_name"));
    }

    @Test
    public void saveNeedsACandidateKey() {
        view.getModel().getEntryEntity("fields").get(0).set("is_candidate_key", false);
        // Clearing the only candidate key blocks the save.
        assertFalse(view.invokeOperation("save"));
        assertEquals("[tip: 请设置候选键]", view.notifications.toString());
    }

    @Test
    public void upsertNeedsABatchSizeOverOne() {
        // Notifications accumulate, so this tip is the first and only one. A batch size of 1 is
        // refused, and 2 passes.
        view.getModel().setValue("data_action", "_UPSERT");
        view.getModel().setValue("batch_size", 1);
        assertFalse(view.invokeOperation("save"));
        assertEquals("[tip: 批量大小>1才允许使用_UPSERT操作，请重新设置。]", view.notifications.toString());
        view.getModel().setValue("batch_size", 2);
        assertTrue(view.invokeOperation("save"));
    }
}
