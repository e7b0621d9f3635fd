// Stand-in for the host platform (kd.bos), which cannot be had here: the entities of the schema and their rows.
// A table names its entity in its comment; a column fx is the property x, and a column fx_id whose
// comment names an entity is the reference x, loaded as a row under x and as its id under x_id.
package kd.bos.orm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;

/**
 * Reads the schema once per process, on the first call, and maps each entity to its table, its
 * property columns and its reference columns. It then answers property lookups and builds
 * parameterised SQL: query turns each filter into an "=" or "in" condition, orders rows by id and
 * pages them with LIMIT and OFFSET. For each reference column it loads the referenced row and
 * stores it under the name without _id. save writes every column except id back by primary key.
 */
public class ORM {

    private static class Entity {
        String table;
        final List<String> columns = new ArrayList<>();
        /** Each reference column fx_id, as x_id, with the entity that it refers to. */
        final Map<String, String> references = new HashMap<>();
    }

    private static Map<String, Entity> entities;

    private static synchronized Map<String, Entity> entities() {
        if (entities == null) {
            Map<String, Entity> found = new HashMap<>();
            try (Connection cn = TX.getConnection("ISCB", true); Statement st = cn.createStatement()) {
                ResultSet rs = st.executeQuery("SELECT t.REMARKS, t.TABLE_NAME, c.COLUMN_NAME, c.REMARKS"
                        + " FROM INFORMATION_SCHEMA.TABLES t JOIN INFORMATION_SCHEMA.COLUMNS c"
                        + " ON c.TABLE_SCHEMA = t.TABLE_SCHEMA AND c.TABLE_NAME = t.TABLE_NAME"
                        + " WHERE t.TABLE_SCHEMA = 'PUBLIC' ORDER BY t.TABLE_NAME, c.ORDINAL_POSITION");
                while (rs.next()) {
                    Entity entity = found.computeIfAbsent(rs.getString(1), k -> new Entity());
                    entity.table = rs.getString(2);
                    // A schema column fname becomes name: it is lower-cased and its first
                    // character is dropped, so the f prefix is assumed and not checked.
                    String column = rs.getString(3).toLowerCase().substring(1);
                    entity.columns.add(column);
                    if (rs.getString(4) != null && !rs.getString(4).isEmpty()) {
                        entity.references.put(column, rs.getString(4));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            entities = found;
        }
        return entities;
    }

    private static Entity entity(String name) {
        Entity entity = entities().get(name);
        if (entity == null) {
            throw new IllegalArgumentException("no table for entity " + name);
        }
        return entity;
    }

    /** The columns of an entity's table, as properties in column order: a reference as x_id. */
    public static List<String> columns(String entity) {
        return entity(entity).columns;
    }

    /** The properties of an entity's rows, in column order: a reference as x, then x_id. */
    public static List<String> properties(String entity) {
        Entity found = entities().get(entity);
        List<String> properties = new ArrayList<>();
        for (String column : found == null ? Collections.<String>emptyList() : found.columns) {
            if (found.references.containsKey(column)) {
                properties.add(column.substring(0, column.length() - 3));
            }
            properties.add(column);
        }
        return properties;
    }

    /** The entity that a property of an entity refers to, or null for a plain property. */
    public static String reference(String entity, String property) {
        Entity found = entities().get(entity);
        return found == null ? null : found.references.get(property + "_id");
    }

    public static DynamicObjectCollection query(String name, QFilter[] filters, int start, int limit) {
        Entity entity = entity(name);
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(entity.table);
        List<Object> params = new ArrayList<>();
        String and = " WHERE ";
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            String column = "f" + filter.getProperty() + (entity.references.containsKey(filter.getProperty() + "_id") ? "_id" : "");
            sql.append(and).append(column);
            if ("in".equalsIgnoreCase(filter.getCP())) {
                Collection<?> values = (Collection<?>) filter.getValue();
                // An empty in-list gives a condition that is never true, so the query returns no
                // rows instead of sending an invalid IN () to the database.
                sql.append(values.isEmpty() ? " IS NULL AND 1 = 0"
                        : " IN (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")");
                params.addAll(values);
            } else {
                sql.append(" = ?");
                params.add(filter.getValue());
            }
            and = " AND ";
        }
        sql.append(" ORDER BY fid LIMIT ? OFFSET ?");
        params.add(limit);
        params.add(start);
        DynamicObjectCollection rows = new DynamicObjectCollection(name);
        try (Connection cn = TX.getConnection("ISCB", true); PreparedStatement ps = prepare(cn, sql.toString(), params)) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                DynamicObject row = rows.addNew();
                for (int i = 0; i < entity.columns.size(); i++) {
                    String column = entity.columns.get(i);
                    Object value = rs.getObject(i + 1);
                    row.set(column, value);
                    String reference = entity.references.get(column);
                    if (reference != null) {
                        // Each non-null reference costs one more query per row, and that query
                        // loads the referenced entity's own references the same way.
                        DynamicObjectCollection referenced = value == null ? null
                                : query(reference, new QFilter[] { new QFilter("id", "=", value) }, 0, 1);
                        row.set(column.substring(0, column.length() - 3), referenced == null || referenced.isEmpty() ? null : referenced.get(0));
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    /** Writes each column of a changed row back to its table. */
    public static void save(DynamicObject row) {
        Entity entity = entity(row.getDataEntityType().getName());
        StringBuilder sql = new StringBuilder("UPDATE ").append(entity.table).append(" SET ");
        List<Object> params = new ArrayList<>();
        for (String column : entity.columns) {
            if (!"id".equals(column)) {
                sql.append(params.isEmpty() ? "f" : ", f").append(column).append(" = ?");
                Object value = row.get(column);
                params.add(value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
            }
        }
        sql.append(" WHERE fid = ?");
        params.add(row.get("id"));
        try (Connection cn = TX.getConnection("ISCB", true); PreparedStatement ps = prepare(cn, sql.toString(), params)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PreparedStatement prepare(Connection cn, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = cn.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }
}
