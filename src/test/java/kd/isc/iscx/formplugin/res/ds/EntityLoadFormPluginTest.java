/*
 * Tests the entity-load resource form. Its operation list comes from the input model's operations,
 * and saving stores the details JSON. It covers how the proxy user is picked from the input's
 * fields and the rules that refuse dynamic values when the batch size is over one. It also checks
 * that the bill and each entry that has chosen fields need a candidate key, and that choosing a
 * different input resets the fields.
 */
package kd.isc.iscx.formplugin.res.ds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.formplugin.Rows;

public class EntityLoadFormPluginTest {

    private final EntityLoadFormPlugin plugin = new EntityLoadFormPlugin();

    private FormView view;

    @Before
    public void open() {
        // Resource 202 loads model 101 into itself with batch size 1 and operation save. billno
        // (head) and entry.material (entry) are both candidate keys.
        Rows.reset("INSERT INTO t_iscx_resource (fid, fnumber, fdetails_tag) VALUES (202, 'load', '{\"input\":{\"id\":101},"
                + "\"output\":{\"id\":101},\"batch_size\":1,\"operation\":\"save\",\"fields\":[{\"field_name\":\"billno\","
                + "\"is_candidate_key\":true},{\"field_name\":\"entry.material\",\"is_candidate_key\":true}]}')");
        view = FormView.openForm("iscx_res_entity_load", plugin, "id", 202L);
    }

    private String operations() {
        // The combo items are rendered as "value=caption" pairs.
        return ((ComboEdit) view.getControl("operation")).getComboItems().toString();
    }

    private DynamicObjectCollection fields() {
        return view.getModel().getEntryEntity("fields");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theOperationsAreOfferedAndTheDetailsSaved() {
        // Operations of model 101 in stored order; audit has no label, so its caption falls back
        // to its number.
        assertEquals("[save=Save, audit=audit]", operations());
        view.getModel().setValue("operation_options", "{\"a\":1}");
        assertTrue(view.invokeOperation("save"));
        Map<String, Object> details = (Map<String, Object>) Json.toObject(
                BusinessDataServiceHelper.loadSingle(202L, "iscx_resource").getString("details_tag"));
        assertEquals("save", details.get("operation"));
        // operation_options is saved as the raw text typed in, not parsed.
        assertEquals("{\"a\":1}", details.get("operation_options"));
        assertEquals(101, ((Map<String, Object>) details.get("input")).get("id"));
    }

    @Test
    public void theProxyUserIsPickedFromTheInputsFields() {
        view.getControl("proxy_user").fireClick();
        FormShowParameter chooser = view.shownForms.get(0);
        // The chooser lists fields of the input model (101) and allows only one pick.
        assertEquals(101L, chooser.getCustomParam("resourceId"));
        assertEquals(Boolean.TRUE, chooser.getCustomParam("single"));
        plugin.closedCallBack(new ClosedCallBackEvent(view, chooser.getCloseCallBack(), Collections.emptyList()));
        // An empty selection leaves proxy_user unset; a chosen field's fullnumber is stored
        // wrapped as #{...}.
        assertNull(view.getModel().getValue("proxy_user"));
        plugin.closedCallBack(new ClosedCallBackEvent(view, chooser.getCloseCallBack(),
                Collections.singletonList(Collections.singletonMap("fullnumber", "entry.material"))));
        assertEquals("#{entry.material}", view.getModel().getValue("proxy_user"));
    }

    @Test
    public void dynamicValuesAreRefusedWhenTheBatchSizeExceedsOne() {
        view.getModel().setValue("proxy_user", "#{billno}");
        view.getModel().setValue("operation_options", "{\"x\":\"#{qty}\"}");
        // With batch size 1 dynamic values are allowed, so this save adds no tip; the three tips
        // come from the three refusals that follow.
        assertTrue(view.invokeOperation("save"));
        view.getModel().setValue("batch_size", 2);
        assertFalse(view.invokeOperation("save"));
        view.getModel().setValue("operation_options", "{}");
        assertFalse(view.invokeOperation("save"));
        // Per the third tip, "admin #{billno}" is not taken as a dynamic proxy user; only the
        // operation options are reported.
        view.getModel().setValue("proxy_user", "admin #{billno}");
        view.getModel().setValue("operation_options", "{\"x\":\"#{qty}\"}");
        assertFalse(view.invokeOperation("save"));
        assertEquals("[tip: 批量大小大于1时，不允许设置动态代理用户及动态操作参数。, tip: 批量大小大于1时，不允许设置动态代理用户。,"
                + " tip: 批量大小大于1时，不允许设置动态操作参数。]", view.notifications.toString());
    }

    @Test
    public void theHeadAndEachChosenEntryNeedACandidateKey() {
        fields().get(0).set("is_candidate_key", false);
        assertFalse(view.invokeOperation("save"));
        fields().get(0).set("is_candidate_key", true);
        fields().get(1).set("is_candidate_key", false);
        // entry.lots.lot is keyed, so entry.lots has a key. With entry.material unkeyed, the entry
        // itself has none, which gives the second tip; the first refusal reported only the head.
        fields().addNew().set("field_name", "entry.lots.lot");
        fields().get(2).set("is_candidate_key", true);
        assertFalse(view.invokeOperation("save"));
        assertEquals("[tip: 单据需要设置候选键字段, tip: 分录entry需要设置候选键字段]", view.notifications.toString());
    }

    @Test
    public void aFieldNamedAsAnEntryIsNotAKeyOfThatEntry() {
        // The key on "entry.lots" counts toward entry, not entry.lots. entry.lots.lot has no key,
        // so only entry.lots is reported; entry still has entry.material.
        fields().addNew().set("field_name", "entry.lots");
        fields().get(2).set("is_candidate_key", true);
        fields().addNew().set("field_name", "entry.lots.lot");
        assertFalse(view.invokeOperation("save"));
        assertEquals("[tip: 分录entry.lots需要设置候选键字段]", view.notifications.toString());
    }

    @Test
    public void aNewInputClearsTheFieldsAndTheOperation() {
        // Setting the same input (101) keeps both fields. Switching to 102 clears the fields and
        // the operation and reloads the combo from 102's single unlabelled operation.
        view.updateValue("input", 101L);
        assertEquals(2, fields().size());
        view.updateValue("input", 102L);
        assertTrue(fields().isEmpty());
        assertNull(view.getModel().getValue("operation"));
        assertEquals("[disable=disable]", operations());
    }
}
