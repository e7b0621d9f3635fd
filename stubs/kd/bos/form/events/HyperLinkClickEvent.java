// Stand-in for the host platform (kd.bos), which cannot be had here: a click on a link field of a list.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {

    private final String fieldName;

    public HyperLinkClickEvent(Object list, String fieldName) {
        super(list);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
