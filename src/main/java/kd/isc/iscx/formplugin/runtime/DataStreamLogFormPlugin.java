package kd.isc.iscx.formplugin.runtime;

import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.runtime.util.Util;

/**
 * Plugin of the data stream log's detail form, and the digests of the values that a log holds.
 */
public class DataStreamLogFormPlugin extends AbstractFormPlugin {

    /**
     * One line of "label=value" for each field of the data model that the value holds, in field
     * order.
     */
    public static String getDigest(long dataModelId, Map<String, Object> value) {
        StringBuilder digest = new StringBuilder();
        if (value != null) {
            for (Field field : ((AbstractDataModel) ResourceUtil.getResource(dataModelId)).getDataType().getFields()) {
                if (value.containsKey(field.getName())) {
                    digest.append(digest.length() == 0 ? "" : ", ").append(Util.getResourceLabel(field.getLabel(), field.getName()))
                            .append('=').append(value.get(field.getName()));
                }
            }
        }
        return digest.toString();
    }

    /**
     * The digest of a query's params over the query resource's fields.
     */
    public static String getQueryDigest(long queryId, Map<String, Object> params) {
        return getDigest(queryId, params);
    }
}
