package kd.macc.sca.algox.restore.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;

/**
 * Rows of the difference allocation transfer-in check report (sca_diffallocinrpt): for one org,
 * book and period, the differences allocated out of each material (sca_diffalloc, by difference
 * type, to the cost objects that used the material) beside the differences the cost objects'
 * difference calculation results took in for that material (sca_diffcalcresult), and their gap.
 */
public class DiffCheckInQueryHelper {

    /** Allocations out: header = the material and its dimensions, entry = the receiving cost objects. */
    private static final String ALLOC_ENTITY = "sca_diffalloc";

    /** Transfers in: header = the receiving cost object, entry = the material and its dimensions. */
    private static final String CALC_RESULT_ENTITY = "sca_diffcalcresult";

    /** The material's dimensions, shown when the display mode names them. */
    private static final String[] MATERIAL_DIMS = {"auxpty", "configuredcode", "tracknumber", "project", "wbs"};

    /** The receiving product's dimensions and the cost-object field each is read from (shown with it). */
    private static final String[][] PRODUCT_DIMS = {{"productconfigcode", "configuredcode"},
            {"producttracknumber", "tracknumber"}};

    private static final String ALLOC_AMT = "allocamt";

    private static final String IN_AMT = "inamt";

    private static final String GAP_AMT = "gapamt";

    /**
     * One row per material, shown dimension and difference type: allocamt, inamt and gapamt =
     * allocamt - inamt. Dimensions the display mode does not name are summed over (0 in the row).
     * Materials, material groups (under the standard), a standard other than the system one and
     * difference types narrow the rows when chosen; showdiffonly keeps the rows whose gap is not 0.
     */
    public static DataSet queryDiff(DiffCheckInReportArgs args) {
        String mode = args.getMuldisplaymodel() == null ? ",material," : args.getMuldisplaymodel();
        Set<Long> materialIds = getMaterialIds(args);
        Set<String> diffTypes = getDiffTypes(args.getDiffTypes());

        List<QFilter> allocFilters = getCommonFilters(args);
        List<QFilter> inFilters = getCommonFilters(args);
        if (materialIds != null) {
            allocFilters.add(new QFilter("material", "in", materialIds));
            inFilters.add(new QFilter("entryentity.material", "in", materialIds));
        }
        if (!diffTypes.isEmpty()) {
            allocFilters.add(new QFilter("difftype", "in", diffTypes));
            inFilters.add(new QFilter("entryentity.difftype", "in", diffTypes));
        }

        List<String> allocSelect = new ArrayList<>();
        List<String> inSelect = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        keys.add("material");
        allocSelect.add("material");
        inSelect.add("entryentity.material material");
        for (String dim : MATERIAL_DIMS) {
            keys.add(dim);
            allocSelect.add(mode.contains(dim) ? dim : "0L " + dim);
            inSelect.add(mode.contains(dim) ? "entryentity." + dim + " " + dim : "0L " + dim);
        }
        // The product's configured code and track number are those of the receiving cost object.
        for (String[] dim : PRODUCT_DIMS) {
            keys.add(dim[0]);
            allocSelect.add(mode.contains(dim[1]) ? "entryentity.costobject." + dim[1] + " " + dim[0] : "0L " + dim[0]);
            inSelect.add(mode.contains(dim[1]) ? "costobject." + dim[1] + " " + dim[0] : "0L " + dim[0]);
        }
        keys.add("difftype");
        allocSelect.add("difftype");
        inSelect.add("entryentity.difftype difftype");
        allocSelect.add("entryentity.amount " + ALLOC_AMT);
        allocSelect.add("0.00 " + IN_AMT);
        inSelect.add("0.00 " + ALLOC_AMT);
        inSelect.add("entryentity.amount " + IN_AMT);

        DataSet allocOut = QueryServiceHelper.queryDataSet("diffcheckin_alloc", ALLOC_ENTITY,
                String.join(",", allocSelect), allocFilters.toArray(new QFilter[0]), null);
        DataSet transIn = QueryServiceHelper.queryDataSet("diffcheckin_in", CALC_RESULT_ENTITY,
                String.join(",", inSelect), inFilters.toArray(new QFilter[0]), null);
        // Both selects list the same columns in the same order, so the union lines them up.
        String[] keyArray = keys.toArray(new String[0]);
        DataSet rows = allocOut.union(transIn).groupBy(keyArray).sum(ALLOC_AMT).sum(IN_AMT).finish()
                .addField(ALLOC_AMT + " - " + IN_AMT, GAP_AMT);
        if (args.isShowdiffonly()) {
            rows = rows.filter(GAP_AMT + " <> 0");
        }
        return rows.orderBy(keyArray);
    }

    /** org, book and period of the row's header. */
    private static List<QFilter> getCommonFilters(DiffCheckInReportArgs args) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", args.getOrgId()));
        filters.add(new QFilter("costaccount", "=", args.getCostaccountId()));
        filters.add(new QFilter("period", "=", args.getPeriod()));
        return filters;
    }

    /**
     * The materials the rows are limited to: the chosen materials, and of those (or of all) the
     * ones classified under the chosen groups of the standard, or under the whole standard when it is
     * not the system one and no group is chosen; null when none of these is chosen.
     */
    private static Set<Long> getMaterialIds(DiffCheckInReportArgs args) {
        Set<Long> materialIds = null;
        if (args.getMaterials() != null && !args.getMaterials().isEmpty()) {
            materialIds = new LinkedHashSet<>(args.getMaterials());
        }
        Long std = args.getMaterialgrpstd();
        if (args.getMaterialgroups() != null && !args.getMaterialgroups().isEmpty()
                || std != null && std != 0L && std != MaterialGroupHelper.SYS_STD) {
            Set<Long> classified = new HashSet<>();
            DataSet ds = MaterialGroupHelper.getClassifiedMaterialDataSet(std, args.getMaterialgroups());
            for (Row row : ds) {
                classified.add(row.getLong("material"));
            }
            if (materialIds == null) {
                materialIds = classified;
            } else {
                materialIds.retainAll(classified);
            }
        }
        return materialIds;
    }

    /** The chosen codes without blanks; empty when none is chosen ({@code {""}} or no element). */
    private static Set<String> getDiffTypes(String[] diffTypes) {
        Set<String> codes = new LinkedHashSet<>();
        if (diffTypes != null) {
            Arrays.stream(diffTypes).filter(code -> code != null && !code.trim().isEmpty()).forEach(codes::add);
        }
        return codes;
    }
}
