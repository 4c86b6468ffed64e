/*
 * Exercises the difference result comparison form against one example scenario opened from
 * diffresultcomp.json. The tests cover lookups, defaults and handed-on opening, the cascades
 * between org, book, period, standard and status, column options, validation and the parameter
 * passed to the query, merging of rows, export permission, logging and summed results. search()
 * sets the end period, keys, difference types and summed columns before searching. rows() renders
 * each row as key values followed by named columns. param() reads back the DiffResultCompParam
 * that the query carries under its class name, which the later tests check field by field.
 */
package kd.macc.sca.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.stub.FormSession;
import kd.macc.sca.report.restore.model.DiffResultCompParam;

/**
 * Jobs DRC-1..19 of the difference result comparison report (sca_diffresultcomprpt), on the example
 * scenario's data: org ORG-A, book BK-A1, periods 2024-01..03 of one year, cost objects CO-101
 * (product 951, centre 601, status A) and CO-102 (product 952, centre 602, status B; its March result
 * is flagged as holding an unallocated difference).
 */
class DiffResultCompRptPluginTest extends ReportTestBase {

    /**
     * Id of the classification standard listed first in the standard F7 and passed on as the
     * default standard in the query parameter.
     */
    private static final long SYS_STD = 730148448254487552L;

    @BeforeEach
    void openForm() throws IOException {
        open("diffresultcomp.json");
        // Discards the messages from opening, so that later shown() calls see only each test's own
        // steps.
        shown();
    }

    /**
     * Displayed values of the given fields, in the order given.
     */
    private List<String> values(String... keys) {
        List<String> out = new ArrayList<>();
        for (String k : keys) {
            out.add(value(k));
        }
        return out;
    }

    /**
     * Ids of the rows the F7 lists. It is used only where the F7 is expected to succeed.
     */
    private List<Long> f7(String key) {
        return ids(form.f7(key).getRows());
    }

    /**
     * Expects exactly one tip. Callers discard earlier messages first when a preceding field
     * change may have raised tips of its own.
     */
    private void cancelledWith(String key, String tip) {
        assertTrue(form.f7(key).isCancelled(), key);
        assertEquals(Collections.singletonList("tip: " + tip), shown(), key);
    }

    /** Searches February..March with these keys, difference types and summed columns. */
    private FormSession.SearchResult search(String keys, String diffTypes, String qtyCols) {
        // Only the end period moves, to March. The start keeps its default of 2024-02, which gives
        // the February to March range.
        form.set("endperiod", 202403L);
        // Keys and column lists are comma-terminated strings such as "costobject,".
        form.set("showkeycols", keys);
        form.set("difftypes", diffTypes);
        form.set("showqtycols", qtyCols);
        return form.search();
    }

    /** Each row as "key1 key2 ... : col=value ...". */
    private static List<String> rows(FormSession.SearchResult r, String keys, String... cols) {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : r.getRows()) {
            List<String> cells = new ArrayList<>();
            for (String k : keys.split(",")) {
                cells.add(String.valueOf(row.get(k)));
            }
            cells.add(":");
            for (String c : cols) {
                Object v = row.get(c);
                // Non-decimal cells such as ids or flags print as they are. Decimals drop trailing
                // zeros, so 45.00 prints as 45.
                cells.add(c + "=" + (v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v));
            }
            out.add(String.join(" ", cells));
        }
        return out;
    }

    private DiffResultCompParam param() {
        return (DiffResultCompParam) form.getQueryParam().getCustomParam().get(DiffResultCompParam.class.getName());
    }

    @Test
    void drc1_registersTheF7ListenerOnTheLookupFields() {
        for (String key : Arrays.asList("org", "costaccount", "fcostcenter", "fcostobject", "startperiod", "endperiod",
                "materials", "materialgrpstd", "mulmaterialgroup")) {
            assertTrue(((BasedataEdit) form.getView().getControl(key)).getBeforeF7SelectListeners()
                    .contains(form.getPlugins().get(0)), key);
        }
    }

    @Test
    void drc2_openDefaultsTheLoginOrgOrSearchesTheHandedOnParameter() throws IOException {
        List<Object> names = new ArrayList<>();
        ((FilterGrid) form.getView().getControl("commonfs")).getFilterColumns().forEach(c -> names.add(c.get("fieldName")));
        assertEquals(Arrays.asList("costobject.number", "product.number", "material.number", "material.name",
                "element.number", "subelement.number"), names);
        assertEquals(Arrays.asList("[100]", "[1001]", "CNY", "2024-02", "2024-02"),
                values("org", "costaccount", "currency", "startperiod", "endperiod"));
        // The defaults switch on columns of both type G (comporddiff) and type H
        // (totalinvoicediff), matching the default types G and H.
        assertTrue(value("showqtycols").contains("comporddiff,") && value("showqtycols").contains("totalinvoicediff,"));
        // Under the default keys the cost object filter is visible, the product filter is hidden
        // and materials is disabled.
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(form.getView().isVisible("fcostobject"),
                form.getView().isVisible("fproduct"), form.getView().isEnabled("materials")));
        // A handed-on parameter opens January to March and searches once, returning six rows.
        open("diffresultcomp-hp.json");
        assertEquals(Arrays.asList("2024-01", "2024-03"), values("startperiod", "endperiod"));
        assertEquals(1, form.getSearchCount());
        assertEquals(6, form.getLastResult().getRows().size());
    }

    @Test
    void drc3_orgAndBookLists() {
        assertEquals(Arrays.asList(100L, 200L), f7("org"));
        assertEquals(Arrays.asList(1001L, 1003L, 1004L), f7("costaccount"));
        form.set("org", new Object[0]);
        shown();
        cancelledWith("costaccount", "请先选择核算组织。");
    }

    @Test
    void drc4_periodListsOfTheBooksPeriodType() {
        // Book 1004 lists only 202451, unlike the three monthly periods of book 1001.
        assertEquals(Arrays.asList(202401L, 202402L, 202403L), f7("endperiod"));
        form.set("costaccount", new Object[] {1004L});
        assertEquals(Collections.singletonList(202451L), f7("startperiod"));
        form.set("costaccount", new Object[] {1001L, 1004L});
        shown();
        cancelledWith("startperiod", "成本账簿期间类型不一致，请选择相同期间类型的成本账簿。");
        // Clearing the books raises no tip of its own, so no shown() is needed before the refusal
        // is checked.
        form.set("costaccount", new Object[0]);
        cancelledWith("endperiod", "请先选择成本账簿。");
    }

    @Test
    void drc5_materialStandardGroupAndMaterialLists() {
        assertEquals(Arrays.asList(SYS_STD, 910L), f7("materialgrpstd"));
        assertEquals(Arrays.asList(811L, 812L, 813L), f7("mulmaterialgroup"));
        assertEquals(Arrays.asList(901L, 902L, 903L, 951L, 952L), f7("materials"));
        // Standard 910 narrows the materials to 901, 902 and 951.
        form.set("materialgrpstd", 910L);
        assertEquals(Arrays.asList(901L, 902L, 951L), f7("materials"));
        form.set("materialgrpstd", null);
        shown();
        cancelledWith("materials", "请先选择物料分类标准。");
        form.set("materialgrpstd", SYS_STD);
        // With the org cleared, the group F7 is refused with a tip that differs from the book
        // list's tip.
        form.set("org", new Object[0]);
        shown();
        cancelledWith("mulmaterialgroup", "请选择核算组织。");
    }

    @Test
    void drc6_costCenterList() {
        assertEquals(Arrays.asList(601L, 603L), f7("fcostcenter"));
        form.set("org", new Object[0]);
        shown();
        cancelledWith("fcostcenter", "请先确认核算组织后再选择。");
    }

    @Test
    void drc7_costObjectListFollowsBookCentreAndStatus() {
        assertEquals(Arrays.asList(5001L, 5002L, 5101L, 5102L), f7("fcostobject"));
        // Centre 601 together with status A leaves only 5101.
        form.set("fcostcenter", new Object[] {601L});
        form.set("fbizstatus", "A");
        assertEquals(Collections.singletonList(5101L), f7("fcostobject"));
        // With the book cleared, the cost object F7 is refused with the book tip.
        form.set("costaccount", new Object[0]);
        shown();
        cancelledWith("fcostobject", "请先确认成本账簿后再选择。");
    }

    @Test
    void drc8_orgChangeClearsAndTakesTheMainItemizedBook() {
        form.set("fcostcenter", new Object[] {601L});
        form.set("fcostobject", new Object[] {5101L});
        // Org 400 clears the book, currency, start period, centres and cost objects. Going back to
        // org 100 restores book 1001, CNY and period 2024-02.
        form.set("org", new Object[] {400L});
        assertEquals(Arrays.asList("[]", "null", "null", "[]", "[]"),
                values("costaccount", "currency", "startperiod", "fcostcenter", "fcostobject"));
        form.set("org", new Object[] {100L});
        assertEquals(Arrays.asList("[1001]", "CNY", "2024-02"), values("costaccount", "currency", "endperiod"));
    }

    @Test
    void drc9_bookChangeSetsCurrencyAndPeriodsOrRefusesMixedBooks() {
        // Book 1003 is in USD. Mixing 1001 with 1003 undoes the book choice and clears the
        // currency. Mixing 1001 with 1004 keeps CNY but clears the end period, because the period
        // types differ. Each refusal adds one tip, in that order.
        form.set("costaccount", new Object[] {1003L});
        assertEquals(Arrays.asList("USD", "2024-02"), values("currency", "startperiod"));
        shown();
        form.set("costaccount", new Object[] {1001L, 1003L});
        assertEquals(Arrays.asList("[]", "null"), values("costaccount", "currency"));
        form.set("costaccount", new Object[] {1001L, 1004L});
        assertEquals(Arrays.asList("CNY", "null"), values("currency", "endperiod"));
        assertEquals(Arrays.asList("tip: 成本账簿币别不一致，请选择相同币别的成本账簿。",
                "tip: 成本账簿期间类型不一致，请选择相同期间类型的成本账簿。"), shown());
    }

    @Test
    void drc10_yearTotalNeedsThePeriodKey() {
        form.set("showkeycols", "costobject,");
        // The year total adds period to the summary keys.
        form.set("viewtotal", true);
        assertEquals(new LinkedHashSet<>(Arrays.asList("costobject", "period")),
                new LinkedHashSet<>(Arrays.asList(value("showkeycols").split(","))));
        // Adding unit as a key turns the year total off, enables materials and adds material as a
        // key. The product filter stays hidden.
        form.set("showkeycols", "costobject,unit,");
        assertEquals(Arrays.asList("false", true, false), Arrays.asList(value("viewtotal"),
                form.getView().isEnabled("materials"), form.getView().isVisible("fproduct")));
        assertTrue(value("showkeycols").contains("material,"));
    }

    @Test
    void drc11_quantityColumnsFollowTheDifferenceTypes() {
        // Types K and Y give 20 quantity columns, including their fee and reserve columns, and
        // drop the G and H columns.
        form.set("difftypes", "K,Y,");
        List<String> cols = Arrays.asList(value("showqtycols").split(","));
        assertTrue(cols.containsAll(Arrays.asList("startfeediff", "currfeediff", "compfeediff", "endfeediff",
                "totalfeediff", "compreservediffy", "totalreservediffy", "compqty", "totalamt")), cols.toString());
        assertFalse(cols.contains("comporddiff") || cols.contains("totalinvoicediff"), cols.toString());
        assertEquals(20, cols.size());
    }

    @Test
    void drc12_periodRangeStandardAndStatusChanges() {
        // A start after the end pulls the end forward to it, and an end before the start pulls the
        // start back to it.
        form.set("startperiod", 202403L);
        assertEquals("2024-03", value("endperiod"));
        form.set("endperiod", 202401L);
        assertEquals("2024-01", value("startperiod"));
        form.set("fcostobject", new Object[] {5101L, 5102L});
        form.set("fbizstatus", "B");
        assertEquals("[]", value("fcostobject"));
        form.set("showkeycols", "costobject,material,");
        form.set("mulmaterialgroup", new Object[] {811L});
        form.set("materials", new Object[] {902L});
        // With material among the keys, changing the standard clears both the chosen groups and
        // the chosen materials.
        form.set("materialgrpstd", 910L);
        assertEquals(Arrays.asList("[]", "[]"), values("mulmaterialgroup", "materials"));
    }

    @Test
    void drc13_verifyQueryRefusesOrHandsOnTheParameter() {
        // Missing keys are refused before a missing standard.
        form.set("showkeycols", "");
        assertEquals("请选择汇总依据。", form.search().getRefused());
        form.set("showkeycols", "costobject,");
        form.set("materialgrpstd", null);
        assertEquals("有必填内容未填写。", form.search().getRefused());
        form.set("materialgrpstd", SYS_STD);
        form.set("fcostcenter", new Object[] {601L});
        form.set("fbizstatus", "A");
        form.set("displayunallocdiff", true);
        form.set("endperiod", 202403L);
        assertEquals(null, form.search().getRefused());
        DiffResultCompParam p = param();
        // The parameter carries currency 1, amount precision 2, price precision 4, and both period
        // ids from 202402 to 202403.
        assertEquals(Arrays.asList(Collections.singletonList(100L), Collections.singletonList(1001L), 1L, 2, 4, 202402L,
                202403L, Arrays.asList(202402L, 202403L), Collections.singletonList(601L), "A", SYS_STD, Arrays.asList("G", "H"),
                true, false), Arrays.asList(p.getOrgIds(), p.getCostaccountIds(), p.getCurrency(), p.getAmtprecision(),
                p.getPricePrecision(), p.getStartperiod(), p.getEndperiod(), p.getPeriodIds(), p.getCostcenterIds(),
                p.getBizstatus(), p.getMaterialgrpstd(), p.getDiffTypes(), p.isDisplayUnallocDiff(), p.isViewTotal()));
    }

    @Test
    void drc14_mergeSameBlanksRepeatedKeysBeforeTheElementColumns() {
        form.set("mergesame", true);
        // Within a cost object, repeated cost object ids and numbers become null on its following
        // rows. Element and material values stay filled. Element 42 has material 0.
        assertEquals(Arrays.asList("5101 CO-101 0 951 :", "null null 41 901 :", "null null 41 902 :", "null null 42 0 :",
                "5102 CO-102 0 952 :", "null null 41 901 :", "null null 41 903 :"),
                rows(search("costobject,element,material,", "G,", "comporddiff,"), "costobject,costobjectnum,element,material"));
    }

    @Test
    void drc15_exportNeedsTheQueryPermissionOfEachOrg() {
        // With org 100 the export returns false and no error is shown. Org 400, alone or mixed
        // with org 100, returns true with the permission error, for syncexportexcel as well.
        assertFalse(form.operation("exportexcel"));
        form.set("org", new Object[] {400L});
        assertTrue(form.operation("syncexportexcel"));
        assertEquals(Collections.singletonList("error: 无“查询”权限，请联系管理员。"), shown());
        form.set("org", new Object[] {100L, 400L});
        assertTrue(form.operation("exportexcel"));
        assertEquals(Collections.singletonList("error: 无“查询”权限，请联系管理员。"), shown());
    }

    @Test
    void drc16_aSearchIsLogged() {
        form.search();
        assertTrue(shown().contains("log: 查询 | 查询成功 | sca_diffresultcomprpt"));
    }

    @Test
    void drc17_fixedFiltersAndTheYearsPeriods() {
        form.set("fcostobject", new Object[] {5102L});
        // With only CO-102 chosen, its comporddiff is 45 in February and 0 in March.
        assertEquals(Arrays.asList("202402 5102 : comporddiff=45", "202403 5102 : comporddiff=0"),
                rows(search("period,costobject,", "G,", "comporddiff,totalorddiff,"), "period,costobject", "comporddiff"));
        form.set("fcostobject", new Object[0]);
        form.set("viewtotal", true);
        form.search();
        Map<Long, Set<Long>> yearPeriods = new HashMap<>();
        yearPeriods.put(202402L, new HashSet<>(Arrays.asList(202401L, 202402L)));
        yearPeriods.put(202403L, new HashSet<>(Arrays.asList(202401L, 202402L, 202403L)));
        // The year total maps each end period to that year's periods up to and including it:
        // 202402 maps to {202401, 202402}, and 202403 maps to all three.
        assertEquals(yearPeriods, param().getPeriodYearMap());
        form.set("showkeycols", "product,");
        form.set("fproduct", new Object[] {952L});
        form.set("materials", new Object[] {903L});
        // Product 952 with material 903 and type P gives currdiffqty 4.
        assertEquals(Collections.singletonList("952 : currdiffqty=4"),
                rows(search("product,material,", "P,", "currdiffqty,"), "product", "currdiffqty"));
    }

    @Test
    void drc18_materialGroupsOfTheChosenStandard() {
        form.set("materialgrpstd", 910L);
        // Under standard 910 the rows split by material group: 5101 has groups 821 and 822, while
        // 5102 has only group 821.
        assertEquals(Arrays.asList("5101 821 : comporddiff=320 compfeediff=40", "5101 822 : comporddiff=95 compfeediff=0",
                "5102 821 : comporddiff=45 compfeediff=0"), rows(search("costobject,product,materialgroup,", "G,K,",
                "comporddiff,compfeediff,"), "costobject,materialgroup", "comporddiff", "compfeediff"));
        // With a group key under this standard, the parameter names material as a field to clear
        // and asks for detail.
        assertEquals(Collections.singleton("material"), param().getNeedClearFields());
        assertTrue(param().isShowDetail());
    }

    @Test
    void drc19_yearToDateColumnsAndUnallocatedDifferenceFlag() {
        // two books: a cost object's results of one period are summed, and flagged when any of them is
        form.set("costaccount", new Object[] {1001L, 1002L});
        // The year-to-date total adds each period's own figure to the previous total: for 5101,
        // 1443 through February plus 195 in March gives 1638; for 5102, 165 plus 30 gives 195.
        form.set("viewtotal", true);
        // The flag column isunallocdiff is 1 only for 5102 in March.
        form.set("displayunallocdiff", true);
        assertEquals(Arrays.asList("202402 5101 0 : comporddiff=1219 totalorddiff=1443 totalqty=2660",
                "202402 5102 0 : comporddiff=45 totalorddiff=165 totalqty=570",
                "202403 5101 0 : comporddiff=195 totalorddiff=1638 totalqty=3260",
                "202403 5102 1 : comporddiff=30 totalorddiff=195 totalqty=570"),
                rows(search("period,costobject,", "G,", "compqty,totalqty,comporddiff,totalorddiff,"),
                        "period,costobject,isunallocdiff", "comporddiff", "totalorddiff", "totalqty"));
    }

    @Test
    void withoutTheYearTotalTheTotalColumnsAreTheResultsOwn() {
        // With March alone and no year total, the total columns show each result's own totals, for
        // example 639 and 1740 for 5101.
        form.set("startperiod", 202403L);
        assertEquals(Arrays.asList("202403 5101 : totalorddiff=639 totalqty=1740", "202403 5102 : totalorddiff=165 totalqty=540"),
                rows(search("period,costobject,", "G,", "compqty,totalqty,comporddiff,totalorddiff,"), "period,costobject",
                        "totalorddiff", "totalqty"));
        // The period-year map stays empty when the year total is off.
        assertTrue(param().getPeriodYearMap().isEmpty());
    }

    @Test
    void columnsOfTheTypesNotChosenAreDropped() {
        // With only type H chosen, comporddiff of type G is dropped even though it was requested.
        // The keys costobject and costobjectnum come first.
        List<String> keys = search("costobject,", "H,", "compinvoicediff,totalinvoicediff,comporddiff,").getKeys();
        assertEquals(Arrays.asList("costobject", "costobjectnum", "compinvoicediff", "totalinvoicediff"), keys);
    }
}
