/*
 * Base of the resource editors. Before binding, it loads the iscx_resource row named by the "id"
 * custom param, parses its details_tag JSON and passes the map and the editor mode to the
 * subclass. After a "save" operation, it reloads the same row, replaces details_tag with the
 * subclass's collected details, sets type and saves. Both steps read "id" again, so it must stay
 * set for the view's life.
 */
package kd.isc.iscx.formplugin.res;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Json2;

/**
 * Editor of the resource named by the "id" custom param: its details are bound into the form, and
 * written back to the resource after a save.
 */
public abstract class AbstractResourceEditorFormPlugin extends AbstractFormPlugin {

    protected abstract void bindResourceDetails(Map<String, Object> details, EditorMode mode);

    protected abstract Map<String, Object> collectResourceDetails();

    protected abstract String getResourceType();

    @Override
    @SuppressWarnings("unchecked")
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> details = (Map<String, Object>) Json.toObject(loadResource().getString("details_tag"));
        String mode = D.s(getView().getFormShowParameter().getCustomParam("mode"));
        // Null parsed details become an empty map, so subclasses never bind from null; a missing
        // "mode" means EDIT.
        bindResourceDetails(details == null ? new HashMap<String, Object>() : details,
                mode == null ? EditorMode.EDIT : EditorMode.valueOf(mode));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only "save" writes, and only after the operation has run. The row is reloaded so that
        // columns other than details_tag and type keep their stored values.
        if ("save".equals(args.getOperateKey())) {
            DynamicObject res = loadResource();
            res.set("details_tag", Json2.toString(collectResourceDetails()));
            res.set("type", getResourceType());
            SaveServiceHelper.save(new DynamicObject[] { res });
        }
    }

    private DynamicObject loadResource() {
        // The id is read from the custom params on every call. Changing that param, as the example
        // does, changes which row the next save writes.
        return BusinessDataServiceHelper.loadSingle(getView().getFormShowParameter().getCustomParam("id"), "iscx_resource");
    }
}
