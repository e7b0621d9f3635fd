/*
 * Looks up one resource's system and returns it as a list of at most one {id, number, name} map.
 * Callers get an empty list when the resource row is missing or has no system.
 */
package kd.isc.iscx.platform.core.res.meta.build.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataFlowUtil {

    /**
     * The resource's system as {id, number, name}; empty when it has none.
     */
    public static List<Map<String, Object>> getResourceSystems(long resourceId) {
        // Capacity is 1 because at most one system is added.
        List<Map<String, Object>> systems = new ArrayList<Map<String, Object>>(1);
        DynamicObject res = BusinessDataServiceHelper.loadSingle(resourceId, "iscx_resource");
        // A missing resource row yields an empty list, not an exception.
        DynamicObject system = res == null ? null : res.getDynamicObject("system");
        if (system != null) {
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("id", system.get("id"));
            info.put("number", system.get("number"));
            info.put("name", system.get("name"));
            systems.add(info);
        }
        return systems;
    }
}
