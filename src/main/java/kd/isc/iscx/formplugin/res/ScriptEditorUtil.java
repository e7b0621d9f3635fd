/*
 * Moves a script editor's input and output data-model fields between the details map and the form
 * model, in both directions, using the same two keys.
 */
package kd.isc.iscx.formplugin.res;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class ScriptEditorUtil {

    private static final String[] DATA_MODELS = { "input", "output" };

    /**
     * The input and output data models, from the ids in the details' input and output maps.
     */
    @SuppressWarnings("unchecked")
    public static void bindDataModel2(Map<String, Object> details, IDataModel model) {
        for (String key : DATA_MODELS) {
            Map<String, Object> dataModel = (Map<String, Object>) details.get(key);
            // A missing map leaves the field as it was; otherwise the field is set from the map's
            // id.
            if (dataModel != null) {
                model.setValue(key, dataModel.get("id"));
            }
        }
    }

    public static void collectDataModel2(Map<String, Object> details, IDataModel model) {
        for (String key : DATA_MODELS) {
            // An empty field stores null under its key, because toMap returns null for null.
            details.put(key, ResourceEditorUtil.toMap((DynamicObject) model.getValue(key)));
        }
    }
}
