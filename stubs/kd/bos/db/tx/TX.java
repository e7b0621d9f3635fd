// Stand-in for the host platform (kd.bos), which cannot be had here: connections to one in-memory H2 database, created from the schema script at first use.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class TX {

    private static boolean created;

    public static synchronized Connection getConnection(String routeKey, boolean autoCommit) {
        try {
            Connection cn = DriverManager.getConnection("jdbc:h2:mem:iscx;DB_CLOSE_DELAY=-1");
            if (!created) {
                try (Statement st = cn.createStatement()) {
                    st.execute("RUNSCRIPT FROM 'classpath:/iscx_schema.sql'");
                }
                created = true;
            }
            cn.setAutoCommit(autoCommit);
            return cn;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
