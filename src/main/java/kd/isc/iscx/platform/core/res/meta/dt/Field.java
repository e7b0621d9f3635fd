package kd.isc.iscx.platform.core.res.meta.dt;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

/**
 * A field of a data model; an entry is a field with fields of its own.
 */
public class Field {

    private final String name;

    private final String label;

    private final DataType dataType;

    @SuppressWarnings("unchecked")
    Field(Map<String, Object> field) {
        this.name = D.s(field.get("name"));
        this.label = D.s(field.get("label"));
        Object fields = field.get("fields");
        this.dataType = fields == null ? null : new DataType((List<Map<String, Object>>) fields);
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The fields of an entry's rows; null for a plain field.
     */
    public DataType getDataType() {
        return dataType;
    }
}
