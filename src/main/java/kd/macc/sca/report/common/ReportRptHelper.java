package kd.macc.sca.report.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.exception.KDBizException;

/**
 * Column-list and grouping helpers shared by the report transforms.
 */
public class ReportRptHelper {

    /** The fields without those to remove, in their order. */
    public static String[] getRemoveFields(String[] fields, String[] remove) {
        List<String> drop = Arrays.asList(remove);
        List<String> out = new ArrayList<>();
        for (String f : fields) {
            if (!drop.contains(f)) {
                out.add(f);
            }
        }
        return out.toArray(new String[0]);
    }

    /**
     * Groups by the group fields summing the sum fields and taking the max of the max fields (keys
     * and aggregates only). No aggregate returns the source unchanged; no group field is refused.
     */
    public static DataSetX groupSumAndMaxDeal(DataSetX src, String[] groupFields, String[] sumFields, String[] maxFields) {
        if (groupFields == null || groupFields.length == 0) {
            throw new KDBizException("group field is null");
        }
        Grouper grouper = src.groupBy(groupFields);
        DataSetX result = null;
        if (sumFields != null) {
            for (String f : sumFields) {
                result = result == null ? grouper.sum(f) : result.sum(f);
            }
        }
        if (maxFields != null) {
            for (String f : maxFields) {
                result = result == null ? grouper.max(f) : result.max(f);
            }
        }
        return result == null ? src : result;
    }
}
