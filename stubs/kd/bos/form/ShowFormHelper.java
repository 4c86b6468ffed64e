package kd.bos.form;

import kd.bos.list.ListShowParameter;

/**
 * Stand-in for the host platform: builds the show parameter of a list form (single or multi
 * select: the stand-in lets any number of rows be picked).
 */
public final class ShowFormHelper {

    private ShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String formId, boolean multiSelect, int mode) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        return p;
    }
}
