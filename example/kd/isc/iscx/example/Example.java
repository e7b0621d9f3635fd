/*
 * Drives the plugins end to end. It runs an SQL script into the "ISCB" connection, then opens
 * forms and lists through FormView, selects rows, invokes operations and fires clicks and close
 * callbacks, printing model values and what the host was asked to show. Every operation goes
 * through operate, which turns a thrown RuntimeException into a notification and then calls
 * report. report prints and then clears the view's notifications, shown forms and opened URLs, so
 * each printout holds only what happened since the last report on that view. The sections share
 * one database, so later loadSingle calls read what earlier saves and state changes wrote.
 */
package kd.isc.iscx.example;

import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.h2.tools.RunScript;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscx.formplugin.res.df.ConnTypeChooseForIscxFormPlugin;
import kd.isc.iscx.formplugin.res.df.DataFlowEditorUtil;
import kd.isc.iscx.formplugin.res.ds.DataTableLoadFormPlugin;
import kd.isc.iscx.formplugin.res.ds.EntityLoadFormPlugin;
import kd.isc.iscx.formplugin.runtime.DataStreamListPlugin;
import kd.isc.iscx.formplugin.runtime.DataStreamLogListPlugin;
import kd.isc.iscx.formplugin.runtime.DataStreamTraceFormPlugin;
import kd.isc.iscx.formplugin.runtime.DataStreamTraceListPlugin;

/**
 * Does the host's part for the plugins: opens each form and list with its plugin, fires the events
 * that a user's actions fire, and prints what comes back. Rows: example/sample.sql, or the SQL file
 * given as the first argument.
 */
public class Example {

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        // The script must run before any view opens, because the resource editors load their row
        // in beforeBindData while the view is opening.
        load(args.length > 0 ? args[0] : "example/sample.sql");

        title("1. Connection-type chooser");
        FormView chooser = FormView.openList("isc_connection_type", new ConnTypeChooseForIscxFormPlugin());
        // One row is selected before btnok; the returned data and the closed flag are then printed
        // to show the plugin's answer.
        select(chooser, 21);
        operate(chooser, "btnok");
        print("returned", chooser.returnedData);
        print("closed", chooser.closed);
        // A second chooser gets two rows selected, so its report shows how the plugin handles more
        // than one selection.
        chooser = FormView.openList("isc_connection_type", new ConnTypeChooseForIscxFormPlugin());
        select(chooser, 21, 22);
        operate(chooser, "btnok");

        title("2. Table-load editor");
        DataTableLoadFormPlugin tablePlugin = new DataTableLoadFormPlugin();
        // Custom params follow the form id and plugin as key/value pairs; "id" is what
        // AbstractResourceEditorFormPlugin uses to load the iscx_resource row.
        FormView table = FormView.openForm("iscx_res_table_load", tablePlugin, "id", 201L);
        printFields(table, "input", "output", "batch_size", "data_action", "fields");
        print("enabled", table.enabled);
        // The "mode" value goes through EditorMode.valueOf in beforeBindData, so it must be EDIT
        // or EXTENDS exactly, or opening throws.
        FormView extended = FormView.openForm("iscx_res_table_load", new DataTableLoadFormPlugin(), "id", 201L, "mode", "EXTENDS");
        print("EXTENDS enabled", extended.enabled);
        print("EXTENDS visible", extended.visible);
        // A separate view opens on resource 203, so its select_fields result is reported apart
        // from the main table view. If the plugin cancels, operate prints (cancelled).
        operate(FormView.openForm("iscx_res_table_load", new DataTableLoadFormPlugin(), "id", 203L), "select_fields");
        operate(table, "select_fields");
        // The action id must be the "select_fields" that DataLoaderFormPlugin passed to
        // FormOpener. Otherwise closedCallBack ignores the rows; "fullnumber" is the key it copies
        // into field_name.
        closeChild(tablePlugin, "select_fields", "fullnumber", "qty");
        printFields(table, "fields");
        // Every field row loses its candidate-key flag before this save, and the next two saves
        // change the flag, data_action and batch_size one step at a time.
        table.getModel().getEntryEntity("fields").forEach(row -> row.set("is_candidate_key", false));
        operate(table, "save");
        table.getModel().getEntryEntity("fields").get(0).set("is_candidate_key", true);
        table.getModel().setValue("data_action", "_UPSERT");
        table.getModel().setValue("batch_size", 1);
        operate(table, "save");
        table.getModel().setValue("batch_size", 500);
        operate(table, "save");
        // Reads the row back from storage to show what afterDoOperation wrote into details_tag
        // after the saves.
        print("details_tag", BusinessDataServiceHelper.loadSingle(201L, "iscx_resource").get("details_tag"));

        title("3. Entity-load editor");
        EntityLoadFormPlugin entityPlugin = new EntityLoadFormPlugin();
        FormView entity = FormView.openForm("iscx_res_entity_load", entityPlugin, "id", 202L);
        // The combo items are printed here and again after input changes, so the two lists can be
        // compared.
        print("operation items", ((ComboEdit) entity.getControl("operation")).getComboItems());
        // The click may open a child form; report shows it, and closeChild with action
        // "setProxyUser" then answers it.
        entity.getControl("proxy_user").fireClick();
        report(entity);
        closeChild(entityPlugin, "setProxyUser", "fullnumber", "customer");
        printFields(entity, "proxy_user");
        entity.getModel().setValue("batch_size", 2);
        operate(entity, "save");
        entity.getModel().setValue("proxy_user", "admin");
        entity.getModel().getEntryEntity("fields").get(1).set("is_candidate_key", false);
        // get(3) refers to this new row only if the entry held three rows before addNew.
        entity.getModel().getEntryEntity("fields").addNew().set("field_name", "entry.lots.lot");
        entity.getModel().getEntryEntity("fields").get(3).set("is_candidate_key", true);
        operate(entity, "save");
        // Switches input to resource 104, then prints the fields and operation values again to
        // show what the plugin changed in response.
        entity.updateValue("input", 104L);
        printFields(entity, "input", "fields", "operation");
        print("operation items", ((ComboEdit) entity.getControl("operation")).getComboItems());
        // A fresh view on 202 saves the resource as loaded, without the edits made through the
        // earlier view.
        FormView good = FormView.openForm("iscx_res_entity_load", new EntityLoadFormPlugin(), "id", 202L);
        operate(good, "save");
        print("details_tag", BusinessDataServiceHelper.loadSingle(202L, "iscx_resource").get("details_tag"));

        title("4. Data stream list");
        DataStreamListPlugin streamPlugin = new DataStreamListPlugin();
        FormView streams = FormView.openList("iscx_data_stream", streamPlugin);
        // Reads the first page of up to 20 rows; each row is a list whose columns 1 and 10 are
        // printed as number and state.
        for (List<Object> row : (List<List<Object>>) list(streams).getQingData(0, 20).get("rows")) {
            print("row " + row.get(1), "state " + row.get(10));
        }
        // Compares the state the list shows with the state stored in the table for the same row.
        print("DS-001 state in the table", BusinessDataServiceHelper.loadSingle(501L, "iscx_data_stream").get("state"));
        print("cell styles", list(streams).cellStyles);
        // retry runs on two rows, then on 503 alone, so the second report shows retry on a row the
        // first call may already have changed.
        select(streams, 502, 503);
        operate(streams, "retry");
        select(streams, 503);
        operate(streams, "retry");
        select(streams, 505);
        operate(streams, "terminate");
        // Reads the stored state back to show what terminate wrote.
        print("DS-005 state in the table", BusinessDataServiceHelper.loadSingle(505L, "iscx_data_stream").get("state"));
        select(streams, 501, 502);
        operate(streams, "view_log");
        operate(streams, "view_trace");
        select(streams, 501);
        // With 501 selected, the hyperlink event is built on the list control's "number" column
        // and passed straight to the plugin.
        streamPlugin.billListHyperLinkClick(new HyperLinkClickArgs(new HyperLinkClickEvent(list(streams), "number")));
        report(streams);

        title("5. Log list");
        runList("iscx_data_stream_log", new DataStreamLogListPlugin(), 603, 601, 602, 604);

        title("6. Trace list");
        runList("iscx_data_stream_trace", new DataStreamTraceListPlugin(), 704, 701, 702, 703);

        title("7. Trace form");
        FormView fiber = FormView.openForm("iscx_data_stream_trace", new DataStreamTraceFormPlugin(), "pk_id", 701L);
        for (DynamicObject row : fiber.getModel().getEntryEntity("variables")) {
            print("variable", row.get("number") + " | " + row.get("name") + " | " + row.get("system") + " | "
                    + row.get("catalog") + " | " + row.get("var_data"));
        }
        fiber.getModel().setEntryCurrentRowIndex("variables", 1);
        fiber.getControl("resource").fireClick();
        report(fiber);
        FormView stream = FormView.openForm("iscx_data_stream_trace", new DataStreamTraceFormPlugin(), "pk_id", 702L);
        printFields(stream, "data_model", "connector", "query_params", "node_id", "total");
        for (String op : new String[] { "flow_diagram", "show_data_stream", "download_txt" }) {
            operate(stream, op);
        }

        title("8. Data flow editor helpers");
        DataTableLoadFormPlugin editorPlugin = new DataTableLoadFormPlugin();
        FormView editor = FormView.openForm("iscx_res_table_load", editorPlugin, "id", 201L);
        editor.getFormShowParameter().setCustomParam("id", null);
        editor.getPageCache().put("df_res_id", "101");
        print("getResourceDetails", DataFlowEditorUtil.getResourceDetails(editorPlugin).keySet());
        print("getDetailsByDataStream", DataFlowEditorUtil.getDetailsByDataStream(BusinessDataServiceHelper.loadSingle(501L, "iscx_data_stream")).keySet());
        print("getResourceSystems 101", DataFlowEditorUtil.getResourceSystems(101L));
        print("getResourceSystems 104", DataFlowEditorUtil.getResourceSystems(104L));
    }

    /** The log and trace lists: a row click, the export cap, downloads, diagrams and the stream. */
    private static void runList(String entity, AbstractListPlugin plugin, int batchRow, int fiber, int stream, int fallback) {
        // The row click is sent for each id and visibility is printed after each click, so the two
        // kinds of row can be told apart.
        FormView view = FormView.openList(entity, plugin);
        for (int id : new int[] { batchRow, fiber }) {
            select(view, id);
            plugin.listRowClick(new ListRowClickEvent(list(view), list(view).getCurrentSelectedRowInfo()));
            print("row " + id + " visible", view.visible);
        }
        // The export cap is set to 1 only around download_zip with two rows selected, then cleared
        // so later downloads use the default.
        System.setProperty("isc.allow.max.export", "1");
        select(view, fiber, stream);
        operate(view, "download_zip");
        System.clearProperty("isc.allow.max.export");
        select(view, fiber);
        operate(view, "download_txt");
        // The fiber row is paired with the fallback row to show download_txt on a mixed selection.
        select(view, fiber, fallback);
        operate(view, "download_txt");
        for (int id : new int[] { fiber, stream }) {
            select(view, id);
            operate(view, "flow_diagram");
        }
        // show_data_stream uses the last selection left by the loop above, the stream row.
        operate(view, "show_data_stream");
    }

    private static void load(String sqlFile) throws Exception {
        // RunScript runs every statement of the file on this connection; try-with-resources closes
        // both the reader and the connection, even on failure.
        try (Connection cn = TX.getConnection("ISCB", true); Reader rows = Files.newBufferedReader(Paths.get(sqlFile))) {
            RunScript.execute(cn, rows);
        }
    }

    private static BillList list(FormView view) {
        // "billlistap" is the key of the list control in every list view; select and the list
        // events depend on it.
        return view.getControl("billlistap");
    }

    private static void select(FormView view, Object... ids) {
        list(view).select(ids);
    }

    /** An operation as the user starts it; an error that it throws is shown as the host shows it. */
    private static void operate(FormView view, String key) {
        System.out.println("> " + key);
        try {
            // invokeOperation returns false when a plugin cancels the operation, as
            // DataLoaderFormPlugin does with no input.
            if (!view.invokeOperation(key)) {
                System.out.println("  (cancelled)");
            }
        } catch (RuntimeException e) {
            // Only RuntimeException is caught, so report still runs and the error shows up among
            // the notifications.
            view.notifications.add("error: " + e.getMessage());
        }
        report(view);
    }

    /** A child form that the plugin opened closes, returning one row. */
    private static void closeChild(AbstractFormPlugin plugin, String actionId, String key, Object value) {
        // The shape is a one-element list of a one-entry map, which
        // DataLoaderFormPlugin.closedCallBack casts to List<Map>. For example, ("fullnumber",
        // "qty") adds one fields row with field_name "qty".
        Object rows = Collections.singletonList(Collections.singletonMap(key, value));
        plugin.closedCallBack(new ClosedCallBackEvent(plugin.getView(), actionId, rows));
    }

    /** What the plugins showed since the last report. */
    @SuppressWarnings("unchecked")
    private static void report(FormView view) {
        view.notifications.forEach(n -> print("notification", n));
        for (FormShowParameter shown : view.shownForms) {
            // List forms print their filter; other forms print their custom param keys and close
            // callback.
            print("shown form", shown.getFormId() + " \"" + shown.getCaption() + "\" " + (shown instanceof ListShowParameter
                    ? "filter " + filter((ListShowParameter) shown) : shown.getCustomParams().keySet() + " callback " + shown.getCloseCallBack()));
            // A "define" param holds the nodes and edges of a diagram. Titles have their
            // whitespace runs collapsed to one space so each node prints on one line.
            Map<String, Object> define = (Map<String, Object>) shown.getCustomParam("define");
            if (define != null) {
                for (Map<String, Object> node : (List<Map<String, Object>>) define.get("nodes")) {
                    print("  node " + node.get("id"), node.get("state") + ", start " + node.get("isStart") + ", title "
                            + String.valueOf(node.get("title")).replaceAll("\\s+", " "));
                }
                for (Map<String, Object> edge : (List<Map<String, Object>>) define.get("edges")) {
                    print("  edge " + edge.get("src_node_id") + "-" + edge.get("dst_node_id"), "success " + edge.get("isSuccess"));
                }
            } else if (shown.getCustomParams().containsKey("resourceId") || shown.getCustomParams().containsKey("id")) {
                print("  params", shown.getCustomParams());
            }
        }
        view.openedUrls.forEach(Example::printDownload);
        // Clearing after printing makes the next report start empty.
        view.notifications.clear();
        view.shownForms.clear();
        view.openedUrls.clear();
    }

    private static String filter(ListShowParameter list) {
        return list.getFilter().getProperty() + " " + list.getFilter().getCP() + " " + list.getFilter().getValue();
    }

    private static void printDownload(String url) {
        // Only the last path segment is printed as the download name.
        print("download", url.substring(url.lastIndexOf('/') + 1));
        try (InputStream in = new URL(url).openStream()) {
            if (!url.endsWith(".zip")) {
                // The \A delimiter makes next() return the whole stream as one token. An empty
                // body throws NoSuchElementException, which is caught below.
                System.out.println(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                return;
            }
            ZipInputStream zip = new ZipInputStream(in, StandardCharsets.UTF_8);
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                // The Scanner reads the current zip entry to its end, and getNextEntry then moves
                // to the next entry.
                print("  entry " + e.getName(), new Scanner(zip, "UTF-8").useDelimiter("\\A").next().replaceAll("\\s+", " "));
            }
        } catch (Exception e) {
            // Any failure to open or read the download is printed instead of stopping the run.
            print("unreadable", e);
        }
    }

    private static void printFields(FormView view, String... keys) {
        for (String key : keys) {
            print(key, view.getModel().getValue(key));
        }
    }

    private static void title(String title) {
        System.out.println();
        System.out.println("== " + title);
    }

    private static void print(String label, Object value) {
        // Arrays are printed element by element, because printing an Object[] directly gives only
        // its identity.
        System.out.println("  " + label + ": " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
    }
}
