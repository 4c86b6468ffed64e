package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

/**
 * "Merge same" on report pages: a row whose compare fields all repeat the previous row's shows its
 * clear fields blank, so a block of rows of the same key reads as merged cells.
 */
public class ReportUtils {

    private static final String CACHE_KEY = "clearFileNameValue";

    /** Blanks, in place within the page, the clear fields of each row repeating the previous row's compare fields. */
    public static void clearFileNameValue(String[] compareFields, DynamicObjectCollection rows, String[] clearFields) {
        clear(compareFields, rows, clearFields, null);
    }

    /**
     * As {@link #clearFileNameValue(String[], DynamicObjectCollection, String[])}, the first row of a
     * page compared with the last row of the page before: its compare values are kept in the view's
     * page cache under "clearFileNameValue" (removed by the form before a new query).
     */
    public static void clearFileNameValue(String[] compareFields, DynamicObjectCollection rows, String[] clearFields,
            IFormView view) {
        List<Object> previous = null;
        String cached = view.getPageCache().get(CACHE_KEY);
        if (cached != null) {
            previous = new ArrayList<>(JSON.parseArray(cached));
        }
        List<Object> last = clear(compareFields, rows, clearFields, previous);
        if (last != null) {
            view.getPageCache().put(CACHE_KEY, JSONArray.toJSONString(last));
        }
    }

    /** Clears the page; returns the compare values of its last row (as text), or the previous ones when empty. */
    private static List<Object> clear(String[] compareFields, DynamicObjectCollection rows, String[] clearFields,
            List<Object> previous) {
        for (DynamicObject row : rows) {
            List<Object> current = new ArrayList<>();
            for (String f : compareFields) {
                Object v = row.get(f);
                current.add(v == null ? null : v.toString());
            }
            if (current.equals(previous)) {
                for (String f : clearFields) {
                    if (row.containsProperty(f)) {
                        row.set(f, null);
                    }
                }
            }
            previous = current;
        }
        return previous;
    }
}
