// Stand-in for the host platform: an open page: its model, controls, cache and what it shows the user.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    void initialize(FormShowParameter parameter);

    String getPageId();

    String getEntityId();

    IFormView getParentView();

    IFormView getView(String pageId);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    <T> T getControl(String key);

    <T> T getService(Class<T> serviceClass);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    /** Locks or unlocks the cells of these fields in one row of an entry. */
    void setEnable(Boolean enable, int rowIndex, String... keys);

    void setFormTitle(LocaleString title);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> meta);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void download(String url);

    void returnDataToParent(Object data);

    void sendFormAction(IFormView view);

    void close();
}
