package kd.isc.iscx.platform.core.res;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;

/**
 * Reads resources and their details.
 */
public class ResourceUtil {

    /**
     * The details of a resource row, with the resource's id, number and name put in.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMergedDetails(DynamicObject res) {
        Map<String, Object> details = (Map<String, Object>) Json.toObject(res.getString("details_tag"));
        if (details == null) {
            details = new HashMap<String, Object>();
        }
        details.put("id", res.get("id"));
        details.put("number", res.get("number"));
        details.put("name", res.get("name"));
        return details;
    }

    /**
     * The run-time resource as its meta object.
     */
    public static Resource getResource(long id) {
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource_rtm");
        return new AbstractDataModel(res, getMergedDetails(res)) {
        };
    }
}
