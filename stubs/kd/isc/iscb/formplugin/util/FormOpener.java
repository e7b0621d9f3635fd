// Replaces the base library (kd.isc.iscb), which cannot be had here: opens forms and lists from a plugin.
package kd.isc.iscb.formplugin.util;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class FormOpener {

    public static void showTabForm(AbstractFormPlugin form, String formId, String caption, Map<String, Object> params,
            String actionId) {
        showForm(form, formId, caption, params, actionId);
    }

    /** A form with its caption and custom params; when it closes, the plugin gets actionId. */
    public static void showForm(AbstractFormPlugin form, String formId, String caption, Map<String, Object> params,
            String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        parameter.getCustomParams().putAll(params);
        parameter.setCloseCallBack(actionId);
        form.getView().showForm(parameter);
    }

    /** The list of the entity's rows whose field is one of the operation's success ids. */
    public static void showList(AbstractFormPlugin form, String entity, String field, AfterDoOperationEventArgs args) {
        showList(form, entity, new QFilter(field, "in", args.getOperationResult().getSuccessPkIds()));
    }

    public static void showList(AbstractFormPlugin form, String entity, String field, long value) {
        showList(form, entity, new QFilter(field, "=", value));
    }

    public static void showList(AbstractFormPlugin form, String entity, QFilter filter) {
        form.getView().showForm(new ListShowParameter(entity, filter));
    }

    /** The id of the one row that the operation ran on, else 0. */
    public static Object getSelectedId(AbstractFormPlugin form, AfterDoOperationEventArgs args) {
        List<Object> ids = args.getOperationResult().getSuccessPkIds();
        return ids.size() == 1 ? ids.get(0) : 0L;
    }

    public static void showErrorMessage(IFormView view, String message, String detail) {
        view.showErrorNotification(message + "\r\n" + detail);
    }
}
