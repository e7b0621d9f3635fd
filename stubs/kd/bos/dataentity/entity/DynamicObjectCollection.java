// Stand-in for the host platform (kd.bos), which cannot be had here: the rows of an entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final String entry;

    public DynamicObjectCollection(String entry) {
        this.entry = entry;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entry);
        add(row);
        return row;
    }
}
