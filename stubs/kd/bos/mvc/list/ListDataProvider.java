// Stand-in for the host platform (kd.bos), which cannot be had here: reads a page of a list's entity through its filter.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private String entity;

    private QFilter filter;

    public void setEntity(String entity, QFilter filter) {
        this.entity = entity;
        this.filter = filter;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        return ORM.query(entity, filter == null ? null : new QFilter[] { filter }, start, limit);
    }
}
