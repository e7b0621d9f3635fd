// Stand-in for the host platform (kd.bos), which cannot be had here: the view of an open form. It keeps what the plugins show, so that it
// can be read, and does the host's part for the events: open, invokeOperation and updateValue.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

public class FormView implements IFormView {

    private final FormShowParameter parameter;

    private final IDataModel model;

    private final List<AbstractFormPlugin> plugins = new ArrayList<>();

    private final Map<String, Control> controls = new HashMap<>();

    private final Map<String, String> pageCache = new HashMap<>();

    public final List<String> notifications = new ArrayList<>();

    public final List<FormShowParameter> shownForms = new ArrayList<>();

    public final List<String> openedUrls = new ArrayList<>();

    public final Map<String, Boolean> enabled = new LinkedHashMap<>();

    public final Map<String, Boolean> visible = new LinkedHashMap<>();

    public Object returnedData;

    public boolean closed;

    public FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        this.model = new DataModel(parameter.getFormId());
    }

    /** Opens a form of the app with its plugin and custom params, given as key, value, ... */
    public static FormView openForm(String formId, AbstractFormPlugin plugin, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return openForm(parameter, plugin);
    }

    /** Opens a list of all the entity's rows with its plugin. */
    public static FormView openList(String entity, AbstractFormPlugin plugin) {
        return openForm(new ListShowParameter(entity, null), plugin);
    }

    private static FormView openForm(FormShowParameter parameter, AbstractFormPlugin plugin) {
        parameter.setServiceAppId("iscx");
        return new FormView(parameter).open(plugin);
    }

    /**
     * Opens the form with its plugins: registerListener, then for a list the data provider and the
     * first page, then beforeBindData and afterBindData.
     */
    public FormView open(AbstractFormPlugin... forms) {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin plugin : forms) {
            plugin.setView(this);
            plugins.add(plugin);
            plugin.registerListener(e);
        }
        if (parameter instanceof ListShowParameter) {
            BillList list = getControl("billlistap");
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(list);
            for (AbstractFormPlugin plugin : plugins) {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).beforeCreateListDataProvider(args);
                }
            }
            list.bind(args.getListDataProvider(), 0);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeBindData(e);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(e);
        }
        return this;
    }

    /** A user's move to another page of the list, counted from 0: the page is loaded, then afterBindData. */
    public void showPage(int page) {
        ((BillList) getControl("billlistap")).bind(null, page);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(new EventObject(this));
        }
    }

    /**
     * Runs an operation on the selected rows: beforeDoOperation and, unless cancelled,
     * afterDoOperation with their ids. Returns false when cancelled.
     */
    public boolean invokeOperation(String key) {
        ListSelectedRowCollection rows = controls.containsKey("billlistap")
                ? ((BillList) controls.get("billlistap")).getSelectedRows() : new ListSelectedRowCollection();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new AbstractOperate(key), rows);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return false;
        }
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            ids.add(row.getPrimaryKeyValue());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(key, new OperationResult(ids));
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        return true;
    }

    /** A user's edit of a field: the value is set, then propertyChanged tells the change. */
    public void updateValue(String key, Object value) {
        Object oldValue = model.getValue(key);
        model.setValue(key, value);
        PropertyChangedArgs args = new PropertyChangedArgs(() -> key,
                new ChangeData[] { new ChangeData(oldValue, model.getValue(key)) });
        for (AbstractFormPlugin plugin : plugins) {
            plugin.propertyChanged(args);
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public Map<String, String> getPageCache() {
        return pageCache;
    }

    /** A control is made on first use: billlistap as the list, any other key as a field. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> "billlistap".equals(k) ? new BillList(k, parameter.getFormId(),
                parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getFilter() : null) : new ComboEdit(k));
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer duration) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /** Nothing is drawn here, so there is nothing to refresh. */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void openUrl(String url) {
        openedUrls.add(url);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }
}
