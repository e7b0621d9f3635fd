package kd.isc.iscx.platform.core.res.runtime;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Changes the state of data streams.
 */
public class DataFlowHelper {

    /**
     * Each failed (F) or creating (C) stream is set to C, ready to run again.
     *
     * @return how many streams were set to run again
     */
    public static int retry(List<?> ids) {
        int jobs = 0;
        for (Object id : ids) {
            if (changeState(id, "C", "F", "C")) {
                jobs++;
            }
        }
        return jobs;
    }

    /**
     * A stream in C, R or B is terminated (T); any other is left.
     */
    public static void tryTerminate(long id) {
        changeState(id, "T", "C", "R", "B");
    }

    private static boolean changeState(Object id, String state, String... from) {
        DynamicObject stream = BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream");
        if (stream == null || !Arrays.asList(from).contains(stream.getString("state"))) {
            return false;
        }
        stream.set("state", state);
        stream.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[] { stream });
        return true;
    }
}
