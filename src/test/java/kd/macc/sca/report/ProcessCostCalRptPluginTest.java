/*
 * Exercises the process cost calculation report form plugin through the form session: F7 list
 * filtering and the tips that cancel it, cascades between org, book, periods, material filters and
 * key columns, the defaults and filter columns set on open, query checks that yield a
 * ProcessCostCalParam, merging of repeated cells, export permission and logging. openForm loads
 * the processcost data and then calls shown() so that messages raised while opening do not reach
 * each test's own shown() checks. values, f7 and cancelledWith read display values, F7 row ids,
 * and the cancel flag with its single tip. The static helpers param and cells are reused by
 * ProcessCostCalRptRowsTest.
 */
package kd.macc.sca.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.FormSession;
import kd.macc.sca.report.process.model.ProcessCostCalParam;

/** Jobs PCC-1..14 of the process cost calculation report form (ProcessCostCalRptPlugin). */
class ProcessCostCalRptPluginTest extends ReportTestBase {

    /**
     * Id of the system material classification standard; pcc5 expects it as the only choice in its
     * F7 and pcc11 as the default materialgrpstd of the query parameter.
     */
    private static final long SYS_STD = 730148448254487552L;
    /**
     * Form id used when reopening the form and in the expected log line.
     */
    private static final String FORM = "sca_processcostcalrpt";

    @BeforeEach
    void openForm() throws IOException {
        open("processcost.json");
        shown();
    }

    /**
     * Returns display strings in key order; an empty field reads "null" and a cleared multi-select
     * reads "[]".
     */
    private List<String> values(String... keys) {
        List<String> out = new ArrayList<>();
        for (String k : keys) {
            out.add(value(k));
        }
        return out;
    }

    private List<String> bookAndPeriods() {
        return values("costaccount", "currency", "startperiod", "endperiod");
    }

    private List<Long> f7(String key) {
        return ids(form.f7(key).getRows());
    }

    /**
     * The F7 must be cancelled and must raise exactly one tip; the key is passed as the assertion
     * message so a failure names the field.
     */
    private void cancelledWith(String key, String tip) {
        assertTrue(form.f7(key).isCancelled(), key);
        assertEquals(Arrays.asList("tip: " + tip), shown(), key);
    }

    @Test
    void pcc1_registersF7Listeners() {
        // The first plugin of the form is the report plugin, and every listed basedata field must
        // hold it as a before-F7 listener.
        Object plugin = form.getPlugins().get(0);
        for (String key : Arrays.asList("org", "fmanuorg", "costaccount", "fcostcenter", "fcostobject", "startperiod",
                "endperiod", "materials", "materialgrpstd", "mulmaterialgroup")) {
            assertTrue(((BasedataEdit) form.getView().getControl(key)).getBeforeF7SelectListeners().contains(plugin), key);
        }
    }

    @Test
    void pcc2_orgManuOrgAndBookLists() {
        assertEquals(Arrays.asList(100L, 200L), f7("org"));
        ListShowParameter list = new ListShowParameter();
        ((BeforeF7SelectListener) form.getPlugins().get(0)).beforeF7Select(new BeforeF7SelectEvent(() -> "org", list));
        assertEquals(Boolean.TRUE, list.getCustomParam("isIncludeAllSub"));
        assertEquals(Arrays.asList(100L, 300L), f7("fmanuorg"));
        assertEquals(Arrays.asList(1001L), f7("costaccount"));
        // Without an org, both the manufacturing-org and the book lists refuse to open with the
        // same tip.
        form.set("org", null);
        cancelledWith("fmanuorg", "请先选择核算组织。");
        cancelledWith("costaccount", "请先选择核算组织。");
    }

    @Test
    void pcc3_costObjectListFollowsBookCenterStatusAndManuOrg() {
        assertEquals(Arrays.asList(5001L, 5002L, 5101L, 5102L), f7("fcostobject"));
        // Manufacturing org 300 with status B narrows the list to 5102; adding cost center 602
        // then leaves none.
        form.set("fmanuorg", Arrays.asList(300L));
        form.set("fbizstatus", "B");
        assertEquals(Arrays.asList(5102L), f7("fcostobject"));
        form.set("fcostcenter", Arrays.asList(602L));
        assertEquals(Arrays.asList(), f7("fcostobject"));
        // Checks walk back along the dependency chain: a missing book is reported first, and once
        // the org is also cleared the org tip takes over.
        form.set("costaccount", null);
        cancelledWith("fcostobject", "请先选择成本账簿。");
        form.set("org", null);
        cancelledWith("fcostobject", "请先确认核算组织后再选择。");
    }

    @Test
    void pcc4_periodListOfTheBooksPeriodTypeFromItsStart() {
        assertEquals(Arrays.asList(202401L, 202402L, 202403L), f7("startperiod"));
        // Org 200 brings a book of another period type; shown() discards the tip raised by that
        // switch so only the F7 tip is compared.
        form.set("org", 200L);
        shown();
        cancelledWith("endperiod", "成本账簿期间类型不一致，请选择相同期间类型的成本账簿。");
        form.set("costaccount", null);
        cancelledWith("startperiod", "请先选择成本账簿。");
    }

    @Test
    void pcc5_materialStandardGroupAndMaterialLists() {
        assertEquals(Arrays.asList(SYS_STD), f7("materialgrpstd"));
        assertEquals(Arrays.asList(9501L, 9502L, 9503L), f7("mulmaterialgroup"));
        assertEquals(Arrays.asList(9001L, 9002L, 9101L, 9102L), f7("materials"));
        // Choosing group 9502 limits the material list to 9101 and 9102; clearing the standard
        // then blocks both the material and the group F7.
        form.set("mulmaterialgroup", Arrays.asList(9502L));
        assertEquals(Arrays.asList(9101L, 9102L), f7("materials"));
        form.set("materialgrpstd", null);
        cancelledWith("materials", "请先选择物料分类标准。");
        cancelledWith("mulmaterialgroup", "请先选择物料分类标准。");
    }

    @Test
    void pcc6_costCenterListOfTheOrgOrOfTheGroupBook() {
        assertEquals(Arrays.asList(601L), f7("fcostcenter"));
        // Book 1003 widens the cost center list from 601 alone to 601, 602 and 603.
        form.set("costaccount", 1003L);
        assertEquals(Arrays.asList(601L, 602L, 603L), f7("fcostcenter"));
        form.set("costaccount", null);
        cancelledWith("fcostcenter", "请先选择成本账簿。");
    }

    @Test
    void pcc7_orgBookAndManuOrgCascades() {
        // Org 200 selects its book BK-B1 but leaves both periods empty because of the period type
        // mismatch, and hides fmanuorg.
        form.set("org", 200L);
        assertEquals(Arrays.asList("BK-B1", "CNY", "null", "null"), bookAndPeriods());
        assertTrue(shown().contains("tip: 成本账簿期间类型不一致，请选择相同期间类型的成本账簿。"));
        assertEquals(Boolean.FALSE, form.getView().isVisible("fmanuorg"));
        // Back on org 100 the default book and the period 2024-02 return and fmanuorg shows again.
        form.set("org", 100L);
        assertEquals(Arrays.asList("BK-A1", "CNY", "2024-02", "2024-02"), bookAndPeriods());
        assertEquals(Boolean.TRUE, form.getView().isVisible("fmanuorg"));
        form.set("costaccount", 1002L);
        assertEquals(Arrays.asList("CNY", "2024-01", "2024-01"), values("currency", "startperiod", "endperiod"));
        form.set("fcostcenter", Arrays.asList(601L));
        form.set("fcostobject", Arrays.asList(5101L));
        // Changing the manufacturing org clears the cost centers and cost objects picked before
        // it.
        form.set("fmanuorg", Arrays.asList(300L));
        assertEquals(Arrays.asList("[]", "[]"), values("fcostcenter", "fcostobject"));
    }

    @Test
    void pcc8_periodRangeAndClearingCascades() {
        // A start after the end moves the end up to it, and an end before the start moves the
        // start down; both directions are checked.
        form.set("startperiod", 202403L);
        assertEquals("2024-03", value("endperiod"));
        form.set("endperiod", 202401L);
        assertEquals("2024-01", value("startperiod"));
        form.set("mulmaterialgroup", Arrays.asList(9502L));
        form.set("materials", Arrays.asList(9101L));
        // Switching to another group drops materials picked under the old one.
        form.set("mulmaterialgroup", Arrays.asList(9501L));
        assertEquals("[]", value("materials"));
        form.set("materials", Arrays.asList(9001L));
        // Clearing the standard clears both the group and the material selections.
        form.set("materialgrpstd", null);
        assertEquals(Arrays.asList("[]", "[]"), values("mulmaterialgroup", "materials"));
        // the mended slip S8: the status field is fbizstatus
        form.set("fcostobject", Arrays.asList(5101L));
        form.set("fbizstatus", "B");
        assertEquals("[]", value("fcostobject"));
    }

    @Test
    void pcc9_keyColumnsSwitchMaterialFiltersAndResource() {
        // Material is added to the stored key columns although only costobject and auxpty were
        // set; comparing as sets ignores order and the trailing comma.
        form.set("showkeycols", "costobject,auxpty,");
        assertEquals(new HashSet<>(Arrays.asList("costobject", "auxpty", "material")),
                new HashSet<>(Arrays.asList(value("showkeycols").split(","))));
        assertEquals(Boolean.TRUE, form.getView().isEnabled("materials"));
        form.set("mulmaterialgroup", Arrays.asList(9501L));
        // Dropping material from the key columns disables the material filter and clears the
        // chosen groups.
        form.set("showkeycols", "costobject,");
        assertEquals(Boolean.FALSE, form.getView().isEnabled("materials"));
        assertEquals("[]", value("mulmaterialgroup"));
        form.set("showkeycols", "costobject,resource,");
        // Empties earlier messages so that turning on unabsorbed differences, which strips
        // resource from the key columns, is shown to raise exactly one tip.
        shown();
        form.set("displayunabsorbdiff", true);
        assertEquals("costobject,", value("showkeycols"));
        assertEquals(Arrays.asList("tip: 展示未吸收费用差异时，不显示资源字段。"), shown());
    }

    @Test
    void pcc10_openDropsFilterColumnsAndDefaultsOrgBookPeriods() throws IOException {
        // On open, org, book, currency and both periods get defaults while the material filter
        // stays disabled.
        assertEquals(Arrays.asList("ORG-A", "BK-A1", "CNY", "2024-02", "2024-02"),
                values("org", "costaccount", "currency", "startperiod", "endperiod"));
        assertEquals(Boolean.FALSE, form.getView().isEnabled("materials"));
        List<Object> kept = new ArrayList<>();
        // Only these three columns remain in the common filter grid.
        for (Map<String, Object> c : ((FilterGrid) form.getView().getControl("commonfs")).getFilterColumns()) {
            kept.add(c.get("fieldName"));
        }
        assertEquals(Arrays.asList("costobject.number", "product.number", "oprno"), kept);
        // Reopening for org 300 leaves org and book empty, and the enabled state of materials
        // reads null.
        reopenAs(300L, FORM);
        assertEquals(Arrays.asList("null", "null"), values("org", "costaccount"));
        assertNull(form.getView().isEnabled("materials"));
        // The processcost-hp data runs one search during open with both periods at 2024-01, and
        // that result already holds 7 rows.
        open("processcost-hp.json");
        assertEquals(1, form.getSearchCount());
        assertEquals(Arrays.asList("2024-01", "2024-01"), values("startperiod", "endperiod"));
        assertEquals(7, form.getLastResult().getRows().size());
    }

    @Test
    void pcc11_verifyQueryRefusesOrHandsTheParamOn() {
        form.set("startperiod", 202401L);
        form.set("fproduct", Arrays.asList(9001L));
        form.set("fbizstatus", "A");
        form.set("displayunabsorbdiff", true);
        // A null refusal means the query was accepted, so the parameter can be read through param.
        assertNull(form.search().getRefused());
        ProcessCostCalParam p = param(form);
        // Amount precision is 2 and price precision 4, and the single org and book become
        // one-element id lists.
        assertEquals(Arrays.asList(Arrays.asList(100L), Arrays.asList(1001L), 1L, 2, 4, 202401L, 202402L),
                Arrays.asList(p.getOrgIds(), p.getCostaccountIds(), p.getCurrency(), p.getAmtprecision(),
                        p.getPricePrecision(), p.getStartperiod(), p.getEndperiod()));
        // The period id list expands the range 202401..202402 into each period; with no standard
        // chosen the parameter carries SYS_STD.
        assertEquals(Arrays.asList(Arrays.asList(202401L, 202402L), Arrays.asList(9001L), "A", SYS_STD, true, false),
                Arrays.asList(p.getPeriodIds(), p.getProductIds(), p.getBizstatus(), p.getMaterialgrpstd(),
                        p.isDisplayunabsorbdiff(), p.isDisplayUnallocDiff()));
        form.set("showkeycols", "");
        assertEquals("请选择汇总依据。", form.search().getRefused());
        // With both key columns and currency empty the required-field message is returned, so
        // required fields are checked before the key columns.
        form.set("currency", null);
        assertEquals("有必填内容未填写。", form.search().getRefused());
    }

    @Test
    void pcc12_mergeSameBlanksRepeatedKeysAndBeforeQueryClearsTheCache() {
        // Seeds the page cache so the following search can show that the before-query step removes
        // the entry.
        form.getView().getPageCache().put("clearFileNameValue", "[\"x\"]");
        form.search();
        assertNull(form.getView().getPageCache().get("clearFileNameValue"));
        form.set("showkeycols", "costobject,element,material,");
        // With mergesame the row at index 2 repeats the cost object and operation of the row above
        // and shows them blank, while its element E-MAT still differs from E-LAB above.
        form.set("mergesame", true);
        List<DynamicObject> rows = form.search().getRows();
        assertEquals(Arrays.asList("CO-101", "CO-101", "", "CO-101"), cells(rows, "costobjectnum").subList(0, 4));
        assertEquals(Arrays.asList("0010", "0010", "", "0020"), cells(rows, "oprno").subList(0, 4));
        assertEquals(Arrays.asList("E-LAB", "E-MAT"), cells(rows, "elementnum").subList(1, 3));
    }

    /**
     * Reads the ProcessCostCalParam that the query stored in the custom params under its class
     * name.
     */
    static ProcessCostCalParam param(FormSession f) {
        return (ProcessCostCalParam) f.getQueryParam().getCustomParam().get(ProcessCostCalParam.class.getName());
    }

    /**
     * Turns one column into strings: null reads "", a BigDecimal loses trailing zeros, e.g.
     * 2500.00 reads "2500", anything else uses toString.
     */
    static List<String> cells(List<DynamicObject> rows, String key) {
        List<String> out = new ArrayList<>();
        for (DynamicObject r : rows) {
            Object v = r.get(key);
            out.add(v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString()
                    : v.toString());
        }
        return out;
    }

    @Test
    void pcc13_exportNeedsTheQueryPermissionOnTheOrg() {
        // Under the default org 100 the export operation returns false; under org 400 the sync
        // export returns true together with one permission error.
        assertFalse(form.operation("exportexcel"));
        form.set("org", 400L);
        shown();
        assertTrue(form.operation("syncexportexcel"));
        assertEquals(Arrays.asList("error: 无“查询”权限，请联系管理员。"), shown());
    }

    @Test
    void pcc14_afterQueryWritesTheLog() {
        // A successful search writes a log entry holding the operation, its result and the form
        // id.
        form.search();
        assertTrue(shown().contains("log: 查询 | 查询成功 | " + FORM));
    }
}
