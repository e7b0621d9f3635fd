// Stand-in for the host platform (kd.bos), which cannot be had here: the view of an open form.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    Map<String, String> getPageCache();

    <T extends Control> T getControl(String key);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer duration);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    void openUrl(String url);

    void returnDataToParent(Object data);

    void close();

    void showForm(FormShowParameter parameter);
}
