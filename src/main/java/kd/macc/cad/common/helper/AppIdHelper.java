package kd.macc.cad.common.helper;

import kd.bos.form.IFormView;

/**
 * The app a report form was opened in.
 */
public class AppIdHelper {

    public static String getCurAppNum(IFormView view) {
        return view.getFormShowParameter().getAppId();
    }

    /** The form's app, "sca" when the form was opened without one. */
    public static String getCurAppNumAndDefaultSca(IFormView view) {
        String appNum = getCurAppNum(view);
        return appNum == null || appNum.isEmpty() ? "sca" : appNum;
    }
}
