/*
 * Gives the form tests their database rows and reads back what a view showed. reset empties every
 * table in the PUBLIC schema of the ISCB connection, then inserts the shared COMMON rows and then
 * the caller's rows. Caller rows may refer to COMMON ids such as resource 101, flow 301 or stream
 * 501, so each test calls reset in its @Before method before opening a view. select ticks rows in
 * the view's list, diagram reads the last diagram shown, and download fetches the last URL the
 * view opened.
 */
package kd.isc.iscx.formplugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.db.tx.TX;
import kd.bos.form.FormView;
import kd.bos.list.BillList;

/**
 * Test rows: every table is emptied, then a data model with entries, two data flows and a stream of
 * each are put in, then the test's own rows.
 */
public class Rows {

    /**
     * Shared rows: system 1; resource 101 has nested entry and lots fields and operations save
     * (labelled) and audit (no label); resource 102 has no system; runtime resources are a copy of
     * these. Flow 301 has nodes 1 to 4 with edges 1→2 and 2→3 only. Flow 302 points its variable
     * at data model 999, which no COMMON row has. Stream 501 (state S) runs flow 301 and stream
     * 502 (state F) runs flow 302.
     */
    private static final String[] COMMON = {
        "INSERT INTO t_iscx_system (fid, fnumber, fname) VALUES (1, 'erp', 'ERP')",
        "INSERT INTO t_iscx_resource (fid, fnumber, fname, fsystem_id, fcatalog, fdetails_tag) VALUES"
                + " (101, 'order', 'Order', 1, 'Sales', '{\"fields\":[{\"name\":\"billno\",\"label\":\"Bill no\"},{\"name\":\"qty\"},"
                + "{\"name\":\"entry\",\"fields\":[{\"name\":\"material\"},{\"name\":\"lots\",\"fields\":[{\"name\":\"lot\"}]}]}],"
                + "\"operations\":[{\"operation_number\":\"save\",\"operation_label\":\"Save\"},{\"operation_number\":\"audit\"}]}'),"
                + " (102, 'stock', 'Stock', NULL, 'Stock', '{\"operations\":[{\"operation_number\":\"disable\"}]}')",
        "INSERT INTO t_iscx_resource_rtm SELECT * FROM t_iscx_resource",
        "INSERT INTO t_iscx_data_flow_define VALUES (301, 401, '{\"variables\":[{\"name\":\"order\",\"data_model\":101}],"
                + "\"diagram\":{\"define\":{\"nodes\":[{\"id\":1},{\"id\":2},{\"id\":3},{\"id\":4}],"
                + "\"edges\":[{\"src_node_id\":1,\"dst_node_id\":2},{\"src_node_id\":2,\"dst_node_id\":3}]}}}'),"
                + " (302, 402, '{\"variables\":[{\"name\":\"order\",\"data_model\":999}],\"diagram\":{\"define\":{\"nodes\":[],\"edges\":[]}}}')",
        "INSERT INTO t_iscx_datax_stream (fid, fnumber, fdata_flow_def, fstate, fmodifytime) VALUES"
                + " (501, 'DS-1', 301, 'S', CURRENT_TIMESTAMP), (502, 'DS-2', 302, 'F', CURRENT_TIMESTAMP)" };

    public static void reset(String... rows) {
        try (Connection cn = TX.getConnection("ISCB", true); Statement st = cn.createStatement()) {
            List<String> tables = new ArrayList<>();
            // All table names are read before any TRUNCATE because running another statement on
            // the same Statement closes the open ResultSet.
            ResultSet rs = st.executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'");
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
            for (String table : tables) {
                // Truncating every table means no row from an earlier test survives, whatever
                // table that test wrote.
                st.execute("TRUNCATE TABLE " + table);
            }
            // COMMON goes in first so that caller rows can refer to it. A caller row whose key
            // clashes with a COMMON id fails with an SQLException.
            for (String row : COMMON) {
                st.execute(row);
            }
            for (String row : rows) {
                st.execute(row);
            }
        } catch (SQLException e) {
            // The checked SQLException is wrapped so that @Before methods need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The ids go to the "billlistap" list control as given. The list is returned so that callers
     * can read the current selected row from it.
     */
    public static BillList select(FormView view, Object... ids) {
        BillList list = view.getControl("billlistap");
        list.select(ids);
        return list;
    }

    /** The nodes, or the edges, of the diagram that the view showed last. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> diagram(FormView view, String part) {
        // Reads the "define" parameter of the most recently shown form; it fails with an index
        // error if the view has shown nothing. part is "nodes" or "edges".
        Map<String, Object> define = (Map<String, Object>) view.shownForms.get(view.shownForms.size() - 1).getCustomParam("define");
        return (List<Map<String, Object>>) define.get(part);
    }

    /** The text of the file that the view opened last; of each entry for a zip. */
    public static Map<String, String> download(FormView view) throws IOException {
        String url = view.openedUrls.get(view.openedUrls.size() - 1);
        Map<String, String> files = new LinkedHashMap<>();
        try (InputStream in = new URL(url).openStream()) {
            // For a plain file, the "\A" delimiter makes next() return the whole stream as one
            // string, keyed by the URL. Empty content makes next() throw NoSuchElementException.
            if (!url.endsWith(".zip")) {
                files.put(url, new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
            ZipInputStream zip = new ZipInputStream(in, StandardCharsets.UTF_8);
            // For a plain file the loop starts at null and never runs. For a zip, each Scanner
            // stops at the end of the current entry, and the LinkedHashMap keeps the archive's
            // entry order.
            for (ZipEntry e = url.endsWith(".zip") ? zip.getNextEntry() : null; e != null; e = zip.getNextEntry()) {
                files.put(e.getName(), new Scanner(zip, "UTF-8").useDelimiter("\\A").next());
            }
        }
        return files;
    }
}
