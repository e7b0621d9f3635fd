// Stand-in for the host platform (kd.bos), which cannot be had here: loads a row of an entity, with its references.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(entity, "", new QFilter[] { new QFilter("id", "=", pk) });
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObjectCollection rows = ORM.query(entity, filters, 0, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
