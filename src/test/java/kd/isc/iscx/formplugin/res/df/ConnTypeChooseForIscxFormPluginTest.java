/*
 * Tests the connection-type chooser list with types 21 (mysql) and 22 (oracle) seeded. Confirming
 * one selection with btnok returns a map describing that type and closes the view. Confirming two
 * selections throws a business exception and returns nothing.
 */
package kd.isc.iscx.formplugin.res.df;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.isc.iscx.formplugin.Rows;

public class ConnTypeChooseForIscxFormPluginTest {

    private FormView view;

    @Before
    public void open() {
        // The values are positional: id, number, name, remark, as the assertions below read them
        // back.
        Rows.reset("INSERT INTO t_isc_connection_type VALUES (21, 'mysql', 'MySQL', 'MySQL 5.7'), (22, 'oracle', 'Oracle', 'Oracle 11g')");
        view = FormView.openList("isc_connection_type", new ConnTypeChooseForIscxFormPlugin());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theOneSelectedTypeIsReturnedAndTheFormCloses() {
        Rows.select(view, 22);
        view.invokeOperation("btnok");
        Map<String, Object> data = (Map<String, Object>) view.returnedData;
        assertEquals("oracle", data.get("connector_number"));
        assertEquals("Oracle", data.get("connector_name"));
        // connector_type carries the selected row's id as a Long; the separate "id" entry is only
        // checked to be positive.
        assertEquals(22L, data.get("connector_type"));
        assertEquals("Oracle 11g", data.get("connector_remark"));
        assertTrue((Long) data.get("id") > 0);
        assertTrue(view.closed);
    }

    @Test
    public void twoSelectedTypesAreRefused() {
        Rows.select(view, 21, 22);
        try {
            view.invokeOperation("btnok");
            fail();
        } catch (KDBizException e) {
            assertEquals("请选择一种连接类型。", e.getMessage());
        }
        // The refusal happens before any data is returned, so returnedData stays null.
        assertNull(view.returnedData);
    }
}
