/*
 * Shared flow of the data-load editors. On bind, each map in the details' "fields" list becomes a
 * row of the fields entry. The select_fields operation opens a field picker on the input resource,
 * and its close callback adds one row per returned item. lockModel is called whenever rows are
 * added, so each subclass decides what locking means.
 */
package kd.isc.iscx.formplugin.res.ds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;

/**
 * Base of the data-load editors: the chosen fields of the input model. Once fields are chosen,
 * the model is locked.
 */
public abstract class DataLoaderFormPlugin extends AbstractResourceEditorFormPlugin {

    protected abstract void lockModel();

    protected abstract String getTipMessage();

    @Override
    @SuppressWarnings("unchecked")
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        List<Map<String, Object>> fields = (List<Map<String, Object>>) details.get("fields");
        // An empty or missing list leaves the entry empty and the model unlocked.
        if (fields != null && !fields.isEmpty()) {
            DynamicObjectCollection entries = getModel().getEntryEntity("fields");
            for (Map<String, Object> field : fields) {
                DynamicObject row = entries.addNew();
                for (Map.Entry<String, Object> value : field.entrySet()) {
                    // Each stored key is set as a row property, so the keys must match the entry's
                    // property names.
                    row.set(value.getKey(), value.getValue());
                }
            }
            lockModel();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key is read from the event source, which is cast to AbstractOperate.
        if ("select_fields".equals(((AbstractOperate) args.getSource()).getOperateKey())) {
            DynamicObject input = (DynamicObject) getModel().getValue("input");
            if (input == null) {
                getView().showTipNotification(getTipMessage());
                // Cancelled so the operation does not go on without an input to pick fields from.
                args.setCancel(true);
                return;
            }
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("resourceId", input.getLong("id"));
            // The action id "select_fields" given here is the one closedCallBack matches on
            // return.
            FormOpener.showForm(this, "iscx_res_field_select",
                    ResManager.loadKDString("选择字段", "DataLoaderFormPlugin_0", "isc-iscx-platform-formplugin"), params,
                    "select_fields");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Other action ids, and return data that is not a List, are ignored.
        if ("select_fields".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() instanceof List) {
            DynamicObjectCollection fields = getModel().getEntryEntity("fields");
            for (Map<String, Object> row : (List<Map<String, Object>>) closedCallBackEvent.getReturnData()) {
                // Rows are appended after the existing ones, not replaced, so picking the same
                // field twice gives two rows.
                fields.addNew().set("field_name", row.get("fullnumber"));
            }
            lockModel();
            // updateView refreshes the entry so the added rows show on the form.
            getView().updateView("fields");
        }
    }
}
