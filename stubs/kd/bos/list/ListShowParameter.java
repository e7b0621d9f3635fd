// Stand-in for the host platform (kd.bos), which cannot be had here: what a list of an entity is opened with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class ListShowParameter extends FormShowParameter {

    private final QFilter filter;

    public ListShowParameter(String entity, QFilter filter) {
        setFormId(entity);
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }
}
