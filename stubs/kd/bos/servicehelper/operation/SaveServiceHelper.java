// Stand-in for the host platform (kd.bos), which cannot be had here: saves changed rows.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            ORM.save(row);
        }
    }
}
