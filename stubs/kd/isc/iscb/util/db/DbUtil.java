// Replaces the base library (kd.isc.iscb), which cannot be had here: runs SQL on a connection.
package kd.isc.iscb.util.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import kd.isc.iscb.util.except.IscBizException;

public class DbUtil {

    public static int executeUpdate(Connection cn, String sql) {
        try (Statement st = cn.createStatement()) {
            return st.executeUpdate(sql);
        } catch (SQLException e) {
            throw new IscBizException(e.getMessage(), e);
        }
    }

    /** Commits when asked, then closes. */
    public static void close(Connection cn, boolean commit) {
        try {
            if (commit) {
                cn.commit();
            }
            cn.close();
        } catch (SQLException e) {
            throw new IscBizException(e.getMessage(), e);
        }
    }
}
