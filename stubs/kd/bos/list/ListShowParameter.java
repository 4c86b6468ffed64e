package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Stand-in for the host platform: how a list form (or an F7 list) opens; its filter parameter holds
 * the filters that the list applies.
 */
public class ListShowParameter extends FormShowParameter {

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean f7ClickByFilter;

    /** The same live object on every call. */
    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setF7ClickByFilter(boolean f7ClickByFilter) {
        this.f7ClickByFilter = f7ClickByFilter;
    }
}
