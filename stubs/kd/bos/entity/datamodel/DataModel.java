// Stand-in for the host platform (kd.bos), which cannot be had here: the data of an open form, one row of the form's entity.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataModel implements IDataModel {

    private final DynamicObject data;

    private final Map<String, Integer> currentRows = new HashMap<>();

    private boolean changed;

    public DataModel(String entity) {
        data = new DynamicObject(entity);
    }

    /** A header value, else the value of the current row of the entry that holds the key. */
    @Override
    public Object getValue(String key) {
        Object value = data.get(key);
        for (Map.Entry<String, Integer> row : currentRows.entrySet()) {
            DynamicObjectCollection entry = getEntryEntity(row.getKey());
            if (value == null && row.getValue() < entry.size()) {
                value = entry.get(row.getValue()).get(key);
            }
        }
        return value;
    }

    /** A reference keeps a row and loads one from an id; both set x and x_id. */
    @Override
    public void setValue(String key, Object value) {
        String reference = ORM.reference(data.getDataEntityType().getName(), key);
        if (reference != null && value != null && !(value instanceof DynamicObject)) {
            value = BusinessDataServiceHelper.loadSingle(value, reference);
        }
        data.set(key, value);
        if (reference != null || value instanceof DynamicObject) {
            data.set(key + "_id", value == null ? null : ((DynamicObject) value).get("id"));
        }
        changed = true;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return data.getDataEntityType();
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isDataChanged() {
        return changed;
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }
}
