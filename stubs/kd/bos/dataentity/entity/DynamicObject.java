// Stand-in for the host platform (kd.bos), which cannot be had here: a row of an entity, its properties in a map.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

public class DynamicObject {

    private final String entity;

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** A row of an entity with a table starts with each of its properties, in column order, unset. */
    public DynamicObject(String entity) {
        this.entity = entity;
        for (String property : ORM.properties(entity)) {
            values.put(property, null);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return new DynamicObjectType(entity, new ArrayList<>(values.keySet()));
    }

    public Object get(String property) {
        return values.get(property);
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    public String getString(String property) {
        Object value = get(property);
        return value == null ? null : value.toString();
    }

    public long getLong(String property) {
        Object value = get(property);
        return value instanceof Number ? ((Number) value).longValue() : value == null ? 0 : Long.parseLong(value.toString());
    }

    public int getInt(String property) {
        return (int) getLong(property);
    }

    public DynamicObject getDynamicObject(String property) {
        return (DynamicObject) get(property);
    }

    /** An entry that was never set is an empty collection. */
    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        return (DynamicObjectCollection) values.computeIfAbsent(property, DynamicObjectCollection::new);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DynamicObject && entity.equals(((DynamicObject) o).entity)
                && Objects.equals(get("id"), ((DynamicObject) o).get("id"));
    }

    @Override
    public int hashCode() {
        return Objects.hash(entity, get("id"));
    }

    @Override
    public String toString() {
        return values.containsKey("number") ? getString("number") : values.toString();
    }
}
