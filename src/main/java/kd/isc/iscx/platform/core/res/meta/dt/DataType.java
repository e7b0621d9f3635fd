package kd.isc.iscx.platform.core.res.meta.dt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields of a data model, or of one of its entries.
 */
public class DataType {

    private final List<Field> fields = new ArrayList<Field>();

    public DataType(List<Map<String, Object>> fields) {
        if (fields != null) {
            for (Map<String, Object> field : fields) {
                this.fields.add(new Field(field));
            }
        }
    }

    public List<Field> getFields() {
        return fields;
    }

    /**
     * Each entry by its full dotted name, nested entries included: entry "b" inside entry "a" is
     * "a.b".
     */
    public Map<String, Field> queryEntriesKey() {
        Map<String, Field> entries = new LinkedHashMap<String, Field>();
        collectEntries("", entries);
        return entries;
    }

    private void collectEntries(String prefix, Map<String, Field> entries) {
        for (Field field : fields) {
            if (field.getDataType() != null) {
                entries.put(prefix + field.getName(), field);
                field.getDataType().collectEntries(prefix + field.getName() + '.', entries);
            }
        }
    }
}
