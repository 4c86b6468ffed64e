/*
 * Runs the production execution cost analysis form on example scenarios and checks what its data
 * handle hands to the row transform, the rows the transform produces, the column layout, and the
 * standard sub-item lookups of ProExecutionNewHandleDataRow. Tests open a scenario with Runner,
 * set fields, search, then read the custom ProExecutionCostAnalParam back from the query parameter
 * or flatten rows into strings through layout, row, rowsOf and nums, so expected values can be
 * written as plain lists. The aca tests reopen the form on a second scenario partway through, and
 * one test rewrites rows in Store before searching. param() returns the parameter of the most
 * recent search, so it must be called after the search it describes.
 */
package kd.macc.sca.report.anal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormSession;
import kd.bos.stub.FormSession.SearchResult;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

/**
 * Jobs PEA-17..20 (the data handle and the row transform of the production execution cost analysis)
 * and HLP-7 (the standard sub-item lookups), on the example data of both apps.
 */
class ProExecutionCostAnalRowsTest {

    /**
     * Replaced by every open(), including mid-test reopens on the aca scenario.
     */
    private FormSession form;

    @BeforeEach
    void openSca() throws IOException {
        open("proexecostanal.json");
    }

    private void open(String scenario) throws IOException {
        // The scenario file is resolved under the example directory.
        form = Runner.open(Paths.get("example", scenario));
    }

    private SearchResult search() {
        // Fixes the range to 2024-01-01..2024-02-29 and ticks the standard cost switch, so every
        // caller compares against the same data.
        form.set("startdate", "2024-01-01");
        form.set("enddate", "2024-02-29");
        form.set("showstandardcost", true);
        return form.search();
    }

    private ProExecutionCostAnalParam param() {
        // The parameter is stored in the custom map under the class's full name.
        return (ProExecutionCostAnalParam) form.getQueryParam().getCustomParam().get(ProExecutionCostAnalParam.class.getName());
    }

    /** "bill|tradetype|matresourcenum" of each row, in order. */
    private static List<String> layout(SearchResult r) {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : r.getRows()) {
            // The third part is added only when the row has a matresourcenum property, so summary
            // rows print as "MO-101|", and a property without a value prints "null" as in
            // "MO-101|4|null".
            out.add(row.getString("srcbillnumber") + "|" + row.getString("tradetype")
                    + (row.containsProperty("matresourcenum") ? "|" + row.getString("matresourcenum") : ""));
        }
        return out;
    }

    /** The row of that bill, trade type and material/resource number (null = any). */
    private static DynamicObject row(SearchResult r, String bill, String tradetype, String matNum) {
        for (DynamicObject row : r.getRows()) {
            // Returns the first matching row; a null matNum matches any material or resource, as
            // used for total rows.
            if (bill.equals(row.getString("srcbillnumber")) && tradetype.equals(row.getString("tradetype"))
                    && (matNum == null || matNum.equals(row.getString("matresourcenum")))) {
                return row;
            }
        }
        // The failure message carries the whole layout, so a missing row shows what came out
        // instead.
        throw new AssertionError("no row " + bill + "|" + tradetype + "|" + matNum + " in " + layout(r));
    }

    /** The row's values of the columns, as plain numbers ("100" for 100.00). */
    private static List<String> nums(DynamicObject row, String... cols) {
        List<String> out = new ArrayList<>();
        for (String c : cols) {
            BigDecimal v = row.getBigDecimal(c);
            // Zero maps straight to "0" whatever its scale; any other value drops trailing zeros
            // and prints without an exponent, so 100.00 gives "100".
            out.add(v == null ? "null" : v.signum() == 0 ? "0" : v.stripTrailingZeros().toPlainString());
        }
        return out;
    }

    /**
     * The order nums() reports when given this array: plan, standard, actual, each as quantity
     * then amount.
     */
    private static final String[] QTY_AMT = {"planqty", "planamt", "standardqty", "standardamt", "actualqty", "actualamt"};

    private ReportColumn column(SearchResult r, String key) {
        for (Object c : r.getColumns()) {
            // Compares field keys, casting each column, and fails rather than returning null when
            // no column matches.
            if (key.equals(((ReportColumn) c).getFieldKey())) {
                return (ReportColumn) c;
            }
        }
        throw new AssertionError("no column " + key);
    }

    @Test
    void pea17_costObjectsOfTheRangeAndTheirJointSideObjectsAreHandedToTheTransform() {
        SearchResult r = search();
        // Sets are compared so that order and duplicates in the handed lists do not matter.
        assertEquals(new HashSet<>(Arrays.asList(9101L, 9102L, 9105L, 9103L)), new HashSet<>(param().getCostObjectIds()));
        assertEquals(new HashSet<>(Arrays.asList(910011L, 910021L, 930011L, 910022L)), new HashSet<>(param().getProBillIds()));
        assertEquals(Long.valueOf(9901L), param().getCostTypeId());
        // The inventory org is handed over as 0 in this scenario.
        assertEquals(Long.valueOf(0L), param().getInvOrg());
        // Order MO-103 is handed to the transform but yields no rows in the layout.
        assertFalse(layout(r).toString().contains("MO-103"));
        // Business status "A" narrows the cost objects to 9101 and 9105.
        form.set("qbizstatus", "A");
        search();
        assertEquals(new HashSet<>(Arrays.asList(9101L, 9105L)), new HashSet<>(param().getCostObjectIds()));
    }

    private static List<String> rowsOf(SearchResult r, String bill, String tradetype) {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : r.getRows()) {
            if (bill.equals(row.getString("srcbillnumber")) && tradetype.equals(row.getString("tradetype"))) {
                // Collects cost object numbers in row order, e.g. CO-102 then CO-103 for MO-102's
                // per-object rows.
                out.add(row.getString("costobjectnumber"));
            }
        }
        return out;
    }

    @Test
    void pea17_endDateIsInclusiveThroughTheDayAfter() {
        form.set("startdate", "2024-01-01");
        form.set("enddate", "2024-02-04");
        form.search();
        // Object 9102 is left out with end date 02-04 and kept with 02-05, so the one-day step
        // across that boundary decides it.
        assertFalse(param().getCostObjectIds().contains(9102L));
        form.set("enddate", "2024-02-05");
        form.search();
        assertTrue(param().getCostObjectIds().contains(9102L));
    }

    @Test
    void pea18_scaDetailJoinsActualPlanAndStandardPerMaterialAndResource() {
        SearchResult r = search();
        // actual 95 + 10 of both periods (book 1002 left out); plan of the valid plan only; standard = 98 x 1 at 10
        assertEquals(Arrays.asList("100", "1000", "98", "980", "105", "1050"), nums(row(r, "MO-101", "1", "M-001"), QTY_AMT));
        // resource: 5400 s absorbed = 90 min, plan 6000 / 60, standard 98 x 60 / 60; amounts 450 + adjustment 30
        assertEquals(Arrays.asList("100", "500", "98", "490", "90", "480"), nums(row(r, "MO-101", "2", "RS-001"), QTY_AMT));
        // The resource row's base unit is read back as a string.
        assertEquals("10", row(r, "MO-101", "2", "RS-001").getString("baseunit"));
        // a product costed from its material cost record: 48 x 1.0 at 15
        assertEquals(Arrays.asList("0", "0", "48", "720", "0", "0"), nums(row(r, "MO-102", "1", "P-002"), QTY_AMT));
    }

    @Test
    void pea18_acaDetailReadsTheCalcResultAndSimulatedStandards() throws IOException {
        // The aca scenario already leaves a search result on open, so the last result is read
        // without searching again.
        open("proexecostanal_aca.json");
        SearchResult r = form.getLastResult();
        assertEquals(Arrays.asList("100", "1000", "98", "980", "105", "1050"), nums(row(r, "MO-101", "1", "M-001"), QTY_AMT));
        // labour rows keep only amounts
        assertEquals(Arrays.asList("0", "500", "0", "490", "0", "480"), nums(row(r, "MO-101", "2", ""), QTY_AMT));
        // the calc key 9812 has no price, the material key 9802 has
        assertEquals(Arrays.asList("0", "0", "48", "720", "0", "0"), nums(row(r, "MO-102", "1", "P-002"), QTY_AMT));
    }

    @Test
    void pea18_acaKeepsItsRowsWhenProductTypeOrBizStatusIsUnticked() throws IOException {
        open("proexecostanal_aca.json");
        form.set("showplancost", false);
        // The full layout is recorded with plan cost off, then compared against searches with each
        // reduced key set.
        List<String> all = layout(form.search());
        for (String keys : Arrays.asList("costobjectnumber,bizstatus,", "costobjectnumber,producttype,")) {
            form.set("showkeycols", keys);
            SearchResult r = form.search();
            assertEquals(all, layout(r));
            assertEquals(Arrays.asList("98", "980", "105", "1050"), nums(row(r, "MO-101", "1", "M-001"),
                    "standardqty", "standardamt", "actualqty", "actualamt"));
            // Whichever of bizstatus and producttype is unticked must be missing from the result
            // keys.
            assertFalse(r.getKeys().contains(keys.contains("bizstatus") ? "producttype" : "bizstatus"));
        }
    }

    @Test
    void pea18_acaProcessSplitReadsTheProcessEntries() throws IOException {
        open("proexecostanal_aca.json");
        form.set("showprocess", true);
        SearchResult r = form.search();
        DynamicObject steel = row(r, "MO-101", "1", "M-001");
        assertEquals(Arrays.asList("RT-P1", "0010"), Arrays.asList(steel.getString("routenumber"), steel.getString("processseq")));
        assertEquals(Arrays.asList("100", "1000", "98", "980", "105", "1050"), nums(steel, QTY_AMT));
        // The resource row of MO-101 falls on process step 0020, the material on 0010.
        assertEquals("0020", row(r, "MO-101", "2", "").getString("processseq"));
    }

    @Test
    void pea18_acaWithoutReductionColumnsPricesByTheMaterialKeyAlone() throws IOException {
        open("proexecostanal_aca.json");
        // Blanks the reduction key columns in every system parameter row of the store before
        // searching.
        for (DynamicObject p : Store.rows("cad_sysparam")) {
            p.set("reductkeycols", "");
        }
        form.search();
        SearchResult r = form.getLastResult();
        // P-001 is priced under its calc key 9811 only: no standard now; P-002 still by 9802
        assertEquals(Arrays.asList("0", "0"), nums(row(r, "MO-101", "1", "M-001"), "standardqty", "standardamt"));
        assertEquals(Arrays.asList("48", "720"), nums(row(r, "MO-102", "1", "P-002"), "standardqty", "standardamt"));
        // P-001 had no material-only calc key: it was recorded on the way
        DynamicObject created = QueryServiceHelper.queryOne("cad_calckeycol", "id,auxpty",
                new QFilter[] {new QFilter("material", "=", 9201L), new QFilter("auxpty", "=", 0L)});
        // The search records a material-only calc key for material 9201 with auxpty 0, found
        // afterwards as id 9813.
        assertEquals(9813L, created.getLong("id"));
    }

    @Test
    void pea19_rowsComeOutAsDetailTotalPerObjectAndDifference() {
        SearchResult r = search();
        // Rows of an order come in this order: main total (empty type), materials (1), resources
        // (2), per-object totals (3), difference (4).
        assertEquals(Arrays.asList("MO-101|| ", "MO-101|1|M-001", "MO-101|1|M-002", "MO-101|2|RS-001", "MO-101|3| ",
                "MO-101|4|null"), layout(r).subList(0, 6));
        // main total: plan/output quantities of the order's objects, amounts summed over the detail
        assertEquals(Arrays.asList("100", "1500", "98", "1470", "98", "1590"), nums(row(r, "MO-101", "", null), QTY_AMT));
        // per object: output value 1470 / 98 = 15 a piece
        assertEquals(Arrays.asList("100", "1500", "98", "1470", "98", "1470"), nums(row(r, "MO-101", "3", null), QTY_AMT));
        assertEquals(Arrays.asList("0", "0", "0", "0", "0", "120"), nums(row(r, "MO-101", "4", null), QTY_AMT));
        // Differences take the first minus the second: plan 100 - actual 105 = -5, 1000 - 1050 =
        // -50, standard 98 - 105 = -7, 980 - 1050 = -70, plan 100 - standard 98 = 2, 1000 - 980 =
        // 20.
        assertEquals(Arrays.asList("-5", "-50", "-7", "-70", "2", "20"), nums(row(r, "MO-101", "1", "M-001"),
                "planqtydiff", "planamtdiff", "standardqtydiff", "standardamtdiff", "planstandardqtydiff", "planstandardamtdiff"));
        // the by-product object is totalled under its main object's order
        assertEquals(Arrays.asList("CO-102", "CO-103"), rowsOf(r, "MO-102", "3"));
        // MO-102's material line shows plan 55 at 550 against actual 50 at 500.
        assertEquals(Arrays.asList("55", "550", "50", "500"), nums(row(r, "MO-102", "1", "M-001"), "planqty", "planamt",
                "actualqty", "actualamt"));
    }

    @Test
    void pea19_summaryKeepsTotalsAndBulkFlagsBulkMaterials() {
        form.set("showsum", true);
        SearchResult r = search();
        // With the summary on, only total, per-object and difference rows remain, and MO-102
        // carries two per-object rows.
        assertEquals(Arrays.asList("MO-101|", "MO-101|3", "MO-101|4", "MO-102|", "MO-102|3", "MO-102|3", "MO-102|4"), layout(r));
        assertFalse(r.getKeys().contains("matresourcenum"));
        form.set("showsum", false);
        form.set("showbulk", true);
        r = form.search();
        assertEquals(Boolean.TRUE, row(r, "MO-101", "1", "M-002").get("isbulk"));
        // Non-bulk materials carry null rather than false in isbulk.
        assertEquals(null, row(r, "MO-101", "1", "M-001").get("isbulk"));
    }

    @Test
    void pea19_processSplitAddsRouteAndOperationColumns() {
        form.set("showprocess", true);
        SearchResult r = search();
        DynamicObject steel = row(r, "MO-101", "1", "M-001");
        // Splitting by process adds route, operation number, sequence and operation code without
        // changing the quantities and amounts.
        assertEquals(Arrays.asList("RT-P1", "MO-101-0010", "0010", "10"), Arrays.asList(steel.getString("routenumber"),
                steel.getString("processsnum"), steel.getString("processseq"), steel.getString("oprno")));
        assertEquals("0020", row(r, "MO-101", "2", "RS-001").getString("processseq"));
        assertEquals(Arrays.asList("100", "1000", "98", "980", "105", "1050"), nums(steel, QTY_AMT));
    }

    @Test
    void pea20_columnsAreHiddenRenamedAndFormatted() throws IOException {
        form.set("showplancost", false);
        SearchResult r = search();
        List<String> keys = r.getKeys();
        // With plan cost off, the plan quantity and amount columns and planstandardamtdiff are
        // dropped, as are mainproobj and currency.
        for (String hidden : Arrays.asList("mainproobj", "currency", "planqty", "planamt", "planstandardamtdiff")) {
            assertFalse(keys.contains(hidden), hidden);
        }
        assertTrue(keys.containsAll(Arrays.asList("bizstatus", "standardqty", "actualamt")));
        assertEquals("产品名称", column(r, "product").getCaption().getLocaleValue());
        assertEquals("成本子要素名称", column(r, "mfgsubelement").getCaption().getLocaleValue());
        assertEquals("物料/资源名称", column(r, "matresource").getCaption().getLocaleValue());
        // Actual quantity is a qty-typed column whose unit comes from baseunit, and in summary
        // mode from unit.
        assertEquals(Arrays.asList("qty", "baseunit"), Arrays.asList(column(r, "actualqty").getFieldType(),
                column(r, "actualqty").getMeasureUnitField()));
        assertEquals("currency", column(r, "standardamt").getCurrencyField());
        form.set("showsum", true);
        assertEquals("unit", column(form.search(), "actualqty").getMeasureUnitField());
        // The aca scenario hides bizstatus and renames the material/resource columns to
        // sub-material captions.
        open("proexecostanal_aca.json");
        r = form.getLastResult();
        assertFalse(r.getKeys().contains("bizstatus"));
        assertEquals(Arrays.asList("子物料名称", "子物料编码"), Arrays.asList(column(r, "matresource").getCaption().getLocaleValue(),
                column(r, "matresourcenum").getCaption().getLocaleValue()));
    }

    @Test
    void hlp7_standardSubItemsComeFromResultsThenFromMaterialCosts() {
        Set<Long> matCostIds = new HashSet<>(Arrays.asList(9561L, 9562L));
        // Both ids return rows, yet afterwards only 9562 is left in the set: the method changes
        // its argument in place.
        List<String> sca = rows(ProExecutionNewHandleDataRow.getMatSubItemStdDataSet(matCostIds), "matcostid", "mat",
                "standardqty", "standardamt");
        assertEquals(Arrays.asList("9561|9211|1|10", "9561|0|60|5", "9562|9202|1|15"), sca);
        assertEquals(new HashSet<>(Arrays.asList(9562L)), matCostIds);

        // The transform is built with an empty parameter and null as its second argument, which
        // these lookups need no more than that.
        ProExecutionNewHandleDataRow transform = new ProExecutionNewHandleDataRow(new ProExecutionCostAnalParam(), null);
        Set<Long> materials = new HashSet<>(Arrays.asList(9201L, 9202L));
        // For materials 9201 and 9202 with cost type 9901, 9201's rows come from record 9571 and
        // only 9202 stays in the set.
        assertEquals(Arrays.asList("9571|9211|1|10", "9571|0|60|5", "9562|9202|1|15"),
                rows(transform.getAcaMatSubItemStdDataSet(materials, 9901L), "id", "mat", "standardqty", "standardamt"));
        assertEquals(new HashSet<>(Arrays.asList(9202L)), materials);
        materials = new HashSet<>(Arrays.asList(9201L, 9203L));
        // For 9201 and 9203 the cost id lookup returns calc key and route per record, and only
        // 9203 stays in the set.
        assertEquals(Arrays.asList("9571|9811|96011", "9571|9811|96012", "9563|9803|0"),
                rows(transform.getAcaMatSubItemStdCostIdDataSet(materials, 9901L), "id", "keycolid", "processrouteid"));
        assertEquals(new HashSet<>(Arrays.asList(9203L)), materials);
    }

    private static List<String> rows(DataSet ds, String... cols) {
        List<String> out = new ArrayList<>();
        // Drains the data set once through hasNext and next; a set already read yields no rows.
        while (ds.hasNext()) {
            Row row = ds.next();
            List<String> vals = new ArrayList<>();
            for (String c : cols) {
                Object v = row.get(c);
                // Decimals drop trailing zeros, and everything else goes through String.valueOf,
                // so a null value prints "null".
                vals.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v));
            }
            out.add(String.join("|", vals));
        }
        return out;
    }
}
