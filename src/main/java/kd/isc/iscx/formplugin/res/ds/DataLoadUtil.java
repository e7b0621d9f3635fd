package kd.isc.iscx.formplugin.res.ds;

import kd.bos.entity.datamodel.IDataModel;

public class DataLoadUtil {

    /**
     * With no output chosen, the output is the input's model.
     */
    public static void setDefaultOutputModel(IDataModel model) {
        Object input = model.getValue("input");
        if (model.getValue("output") == null && input != null) {
            model.setValue("output", input);
        }
    }
}
