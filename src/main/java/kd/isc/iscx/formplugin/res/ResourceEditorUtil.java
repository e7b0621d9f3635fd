package kd.isc.iscx.formplugin.res;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;

public class ResourceEditorUtil {

    /**
     * A resource as {id, number, name}; null for none.
     */
    public static Map<String, Object> toMap(DynamicObject res) {
        if (res == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("id", res.get("id"));
        map.put("number", res.get("number"));
        map.put("name", res.get("name"));
        return map;
    }

    /**
     * Each row of an entry as a map of its properties.
     */
    public static List<Map<String, Object>> toList(DynamicObjectCollection rows) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                map.put(property.getName(), row.get(property.getName()));
            }
            list.add(map);
        }
        return list;
    }

    /**
     * A click on one of these resource fields opens the resource viewer on the resource it holds:
     * for a field of an entry, the one in the current row.
     */
    public static void bindResourceDetailsViewer(AbstractFormPlugin form, String... keys) {
        for (String key : keys) {
            form.getView().getControl(key).addClickListener(evt -> {
                DynamicObject res = (DynamicObject) form.getModel().getValue(key);
                if (res != null) {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("id", res.getLong("id"));
                    FormOpener.showForm(form, "iscx_res_viewer", res.getString("name"), params, null);
                }
            });
        }
    }
}
