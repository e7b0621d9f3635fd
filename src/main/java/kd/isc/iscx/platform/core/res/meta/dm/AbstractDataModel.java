/*
 * Builds a data model's meta from a resource row and its details. The id, number and name go to
 * Resource, the details' "fields" list becomes the DataType, and the row's system and catalog are
 * copied. A subclass supplies nothing more; ResourceUtil.getResource makes an anonymous one.
 */
package kd.isc.iscx.platform.core.res.meta.dm;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dt.DataType;

/**
 * A data model resource: the data type of its details' fields, its system and its catalog.
 */
public abstract class AbstractDataModel extends Resource {

    private final DataType dataType;

    private final Resource systemInfo;

    private final String catalogName;

    @SuppressWarnings("unchecked")
    protected AbstractDataModel(DynamicObject res, Map<String, Object> details) {
        super(res.getLong("id"), res.getString("number"), res.getString("name"));
        // A missing "fields" list gives a DataType with no fields, not null.
        this.dataType = new DataType((List<Map<String, Object>>) details.get("fields"));
        DynamicObject system = res.getDynamicObject("system");
        // A row without a system gives null here, which callers of getSystemInfo must check.
        this.systemInfo = system == null ? null
                : new Resource(system.getLong("id"), system.getString("number"), system.getString("name"));
        this.catalogName = res.getString("catalog");
    }

    public DataType getDataType() {
        return dataType;
    }

    public Resource getSystemInfo() {
        return systemInfo;
    }

    public String getCatalogName() {
        return catalogName;
    }
}
