package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the host platform: a form's data model (the filter fields of a report form).
 * {@code setValue} fires the form plug-ins' propertyChanged at once when the value changes, except
 * between {@code beginInit} and {@code endInit}. The implementation is {@code kd.bos.stub.FormModel}.
 */
public interface IDataModel {

    DynamicObject getDataEntity();

    Object getValue(String key);

    void setValue(String key, Object value);

    void beginInit();

    void endInit();

    MainEntityType getDataEntityType();
}
