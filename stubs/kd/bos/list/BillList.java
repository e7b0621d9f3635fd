// Stand-in for the host platform (kd.bos), which cannot be had here: the list control: its entity, filter and data provider, the rows of its
// page, the rows that the user selected and the cell styles set on it.
package kd.bos.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    private static final int PAGE_SIZE = 20;

    private final String entity;

    private final QFilter filter;

    private ListDataProvider provider = new ListDataProvider();

    private int pageIndex;

    private final ListSelectedRowCollection currentRows = new ListSelectedRowCollection();

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public final List<CellStyle> cellStyles = new ArrayList<>();

    public BillList(String key, String entity, QFilter filter) {
        super(key);
        this.entity = entity;
        this.filter = filter;
    }

    /**
     * Loads the page, counted from 0, through the given provider, or the one it has when none is
     * given.
     */
    public void bind(ListDataProvider listDataProvider, int page) {
        if (listDataProvider != null) {
            provider = listDataProvider;
        }
        provider.setEntity(entity, filter);
        pageIndex = page;
        currentRows.clear();
        for (DynamicObject row : provider.getData(page * PAGE_SIZE, PAGE_SIZE)) {
            currentRows.add(new ListSelectedRow(row.get("id"), row.getString("number"), row.getString("name")));
        }
    }

    /** A user's selection of rows of the page, by their ids. */
    public void select(Object... ids) {
        selectedRows.clear();
        for (Object id : ids) {
            for (ListSelectedRow row : currentRows) {
                if (String.valueOf(id).equals(String.valueOf(row.getPrimaryKeyValue()))) {
                    selectedRows.add(row);
                }
            }
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return currentRows;
    }

    public int getCurrentPageIndex() {
        return pageIndex;
    }

    public int getPageSize() {
        return PAGE_SIZE;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    /** The rows from start, each as its values in column order. */
    public Map<String, Object> getQingData(int start, int limit) {
        List<List<Object>> rows = new ArrayList<>();
        for (DynamicObject row : provider.getData(start, limit)) {
            List<Object> values = new ArrayList<>();
            for (String column : ORM.columns(entity)) {
                values.add(row.get(column));
            }
            rows.add(values);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("rows", rows);
        return data;
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.clear();
        cellStyles.addAll(styles);
    }
}
