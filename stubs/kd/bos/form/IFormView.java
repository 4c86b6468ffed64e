package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * Stand-in for the host platform: a form's view (its model, show parameter, controls, messages and
 * the forms it opens). The implementation is {@code kd.bos.stub.FormView}; messages and forms shown
 * go to the Journal.
 */
public interface IFormView {

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    void showTipNotification(String text);

    void showErrorNotification(String text);

    void updateView(String key);

    void updateView();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showForm(FormShowParameter parameter);

    String getEntityId();

    PageCache getPageCache();
}
