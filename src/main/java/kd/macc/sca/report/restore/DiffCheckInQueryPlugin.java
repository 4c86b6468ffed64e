/*
 * Builds the report's data set by copying the filter panel's values into a DiffCheckInReportArgs
 * and passing it to DiffCheckInQueryHelper.queryDiff. getFilterItemValue turns basedata filter
 * values into primary keys, so the args carry ids rather than entity objects.
 */
package kd.macc.sca.report.restore;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.restore.report.DiffCheckInQueryHelper;
import kd.macc.sca.algox.restore.report.DiffCheckInReportArgs;

public class DiffCheckInQueryPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        DiffCheckInReportArgs args = new DiffCheckInReportArgs();
        args.setOrgId((Long) getFilterItemValue(reportQueryParam.getFilter(), "forg"));
        args.setCostaccountId((Long) getFilterItemValue(reportQueryParam.getFilter(), "fcostaccount"));
        args.setPeriod((Long) getFilterItemValue(reportQueryParam.getFilter(), "fperiod"));
        // Multi-select basedata filters come back from getFilterItemValue as a List of primary
        // keys, which is why these two fields are cast to List rather than Long.
        args.setMaterials((List<Long>) getFilterItemValue(reportQueryParam.getFilter(), "fmaterial"));
        args.setMaterialgroups((List<Long>) getFilterItemValue(reportQueryParam.getFilter(), "fmaterialgroup"));
        args.setMaterialgrpstd((Long) getFilterItemValue(reportQueryParam.getFilter(), "materialgrpstd"));
        args.setShowdiffonly(reportQueryParam.getFilter().getBoolean("showdiffonly"));
        args.setMuldisplaymodel(reportQueryParam.getFilter().getString("muldisplaymodel"));

        String difftypeStr = reportQueryParam.getFilter().getString("difftypes");
        // A null or empty difftypes string still yields a one-element array holding an empty
        // string, not an empty array.
        if (StringUtils.isEmpty(difftypeStr)){
            args.setDiffTypes(new String[]{""});
        }else {
            // String.split keeps leading empty parts, so ",A,,B" splits to "", "A", "", "B", and
            // the loop below reduces that to A and B.
            String[] diffs = difftypeStr.split(",");
            List<String> difftypeList = new ArrayList<>();
            // 过滤空字符串
            for (String str : diffs) {
                if (!"".equals(str)){
                    difftypeList.add(str);
                }
            }
            args.setDiffTypes(difftypeList.toArray(new String[0]));
        }

        return DiffCheckInQueryHelper.queryDiff(args);
    }

    /**
     * Returns the primary key for a single basedata value, a list of primary keys for a basedata
     * collection, and the raw value for anything else. Returns null when the filter item is absent
     * or its value is null.
     */
    public static Object getFilterItemValue(FilterInfo filterInfo, String propName) {
        FilterItemInfo filterItem = filterInfo.getFilterItem(propName);
        if (filterItem != null && filterItem.getValue() != null) {
            Object value = filterItem.getValue();
            if (value instanceof DynamicObject) {
                return ((DynamicObject) value).getPkValue();
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection values = (DynamicObjectCollection) value;
                // An empty collection yields an empty list, not null.
                return values.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            } else {
                return value;
            }
        } else {
            return null;
        }
    }
}
