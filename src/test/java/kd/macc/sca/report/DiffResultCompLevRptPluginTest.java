/*
 * Checks the next-level variant of the difference result comparison form, opened from
 * diffresultcomplev.json, with one short test per job. The tests cover lookups, defaults, the
 * cascades between org, book, cost object and status, column options, validation, export
 * permission, logging and result rows. Multi-value fields are set as Object arrays and read back
 * through value() as bracketed id lists. param() fetches the DiffResultCompParam that the query
 * parameter stores under its class name; this shows what the plug-in passes on to the query.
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
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.stub.FormSession;
import kd.macc.sca.report.restore.model.DiffResultCompParam;

/**
 * Jobs DRL-1..17 of the next-level variant of the difference result comparison report
 * (sca_diffresultcomplevrpt): one short test per job; where the variant does what DRC does, the
 * detail is in DiffResultCompRptPluginTest.
 */
class DiffResultCompLevRptPluginTest extends ReportTestBase {

    @BeforeEach
    void openForm() throws IOException {
        open("diffresultcomplev.json");
        // Discards the messages from opening, so that each test's later shown() sees only its own
        // steps.
        shown();
    }

    /**
     * Expects exactly one tip. Callers that changed a field first call shown(), because that
     * change may itself have shown tips.
     */
    private void cancelledWith(String key, String tip) {
        assertTrue(form.f7(key).isCancelled(), key);
        assertEquals(Collections.singletonList("tip: " + tip), shown(), key);
    }

    private DiffResultCompParam param() {
        return (DiffResultCompParam) form.getQueryParam().getCustomParam().get(DiffResultCompParam.class.getName());
    }

    /** Each row as "key1 key2 ... : value ..." of the columns given. */
    private static List<String> rows(FormSession.SearchResult r, String keys, String... cols) {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : r.getRows()) {
            List<String> cells = new ArrayList<>();
            for (String k : keys.split(",")) {
                cells.add(String.valueOf(row.get(k)));
            }
            cells.add(":");
            for (String c : cols) {
                // Every column given is cast to BigDecimal, so only amount or quantity keys may be
                // passed. A value such as 639.00 prints as 639.
                cells.add(((BigDecimal) row.get(c)).stripTrailingZeros().toPlainString());
            }
            out.add(String.join(" ", cells));
        }
        return out;
    }

    @Test
    void drl1_registersTheF7Listeners() {
        for (String key : Arrays.asList("org", "costaccount", "fcostcenter", "fcostobject", "startperiod", "endperiod",
                "materials", "materialgrpstd", "mulmaterialgroup")) {
            assertTrue(((BasedataEdit) form.getView().getControl(key)).getBeforeF7SelectListeners()
                    .contains(form.getPlugins().get(0)), key);
        }
    }

    @Test
    void drl2_openDefaultsOrSearchesTheHandedOnParameter() throws IOException {
        // The common filter grid offers six filter columns.
        assertEquals(6, ((FilterGrid) form.getView().getControl("commonfs")).getFilterColumns().size());
        assertEquals(Arrays.asList("[100]", "[1001]", "2024-02"), Arrays.asList(value("org"), value("costaccount"),
                value("endperiod")));
        // A handed-on parameter sets both periods to 2024-03 and runs one search while the form
        // opens.
        open("diffresultcomplev-hp.json");
        assertEquals(Arrays.asList("2024-03", "2024-03", "1"), Arrays.asList(value("startperiod"), value("endperiod"),
                String.valueOf(form.getSearchCount())));
    }

    @Test
    void drl3_bookListNeedsAnOrg() {
        assertEquals(Arrays.asList(1001L, 1003L, 1004L), ids(form.f7("costaccount").getRows()));
        // An empty array clears the multi-select org. shown() discards any tips that this change
        // raised.
        form.set("org", new Object[0]);
        shown();
        cancelledWith("costaccount", "请先选择核算组织。");
    }

    @Test
    void drl4_periodListNeedsOneBookPeriodType() {
        // Books 1001 and 1004 differ in period type, so the period F7 is refused.
        form.set("costaccount", new Object[] {1001L, 1004L});
        shown();
        cancelledWith("endperiod", "成本账簿期间类型不一致，请选择相同期间类型的成本账簿。");
    }

    @Test
    void drl5_materialListNeedsAStandard() {
        form.set("materialgrpstd", null);
        shown();
        cancelledWith("materials", "请先选择物料分类标准。");
    }

    @Test
    void drl6_costCenterListNeedsAnOrg() {
        form.set("org", new Object[0]);
        shown();
        cancelledWith("fcostcenter", "请先确认核算组织后再选择。");
    }

    @Test
    void drl7_costObjectListChecksTheOrgBeforeTheBook() {
        // With only the book cleared, the book tip appears. With the org cleared as well, the org
        // tip appears instead, so the org is checked first.
        form.set("costaccount", new Object[0]);
        shown();
        cancelledWith("fcostobject", "请先选择成本账簿。");
        form.set("org", new Object[0]);
        shown();
        cancelledWith("fcostobject", "请先确认核算组织后再选择。");
    }

    @Test
    void drl8_orgChangeClearsTheCostObjects() {
        form.set("fcostobject", new Object[] {5101L});
        // Moving to org 400 clears the book, the currency and the cost objects chosen under the
        // old org.
        form.set("org", new Object[] {400L});
        assertEquals(Arrays.asList("[]", "null", "[]"), Arrays.asList(value("costaccount"), value("currency"),
                value("fcostobject")));
    }

    @Test
    void drl9_booksOfTwoCurrenciesAreRefused() {
        // Books 1001 and 1003 differ in currency, so the choice is undone and a tip is shown.
        form.set("costaccount", new Object[] {1001L, 1003L});
        assertEquals("[]", value("costaccount"));
        assertEquals(Collections.singletonList("tip: 成本账簿币别不一致，请选择相同币别的成本账簿。"), shown());
    }

    @Test
    void drl10_yearTotalAddsThePeriodKey() {
        form.set("showkeycols", "costobject,");
        form.set("viewtotal", true);
        assertTrue(value("showkeycols").contains("period,"));
    }

    @Test
    void drl11_quantityColumnsFollowTheDifferenceTypes() {
        // Choosing only type P keeps totaldiffqty and removes the orddiff columns that belong to
        // type G.
        form.set("difftypes", "P,");
        assertTrue(value("showqtycols").contains("totaldiffqty,"));
        assertFalse(value("showqtycols").contains("orddiff"));
    }

    @Test
    void drl12_statusChangeClearsTheCostObjects() {
        form.set("fcostobject", new Object[] {5102L});
        form.set("fbizstatus", "B");
        assertEquals("[]", value("fcostobject"));
    }

    @Test
    void drl13_verifyQueryHandsOnTheNextLevelFlag() {
        // Empty summary keys are refused first. After that, a missing currency is refused with the
        // required-field tip.
        form.set("showkeycols", "");
        assertEquals("请选择汇总依据。", form.search().getRefused());
        form.set("showkeycols", "costobject,");
        form.set("currency", null);
        assertEquals("有必填内容未填写。", form.search().getRefused());
        form.set("currency", 1L);
        // The flag reaches the parameter together with the default types G and H and the single
        // default period 202402.
        form.set("displaynleveldiff", true);
        form.search();
        assertEquals(Arrays.asList(true, Arrays.asList("G", "H"), Collections.singletonList(202402L)),
                Arrays.asList(param().isDisplayNextLevelDiff(), param().getDiffTypes(), param().getPeriodIds()));
    }

    @Test
    void drl14_mergeSameBlanksRepeatedCostObjects() {
        // The cost object's own row shows an empty element number. The element row under it shows
        // its cost object number blanked to null.
        form.set("mergesame", true);
        form.set("showkeycols", "costobject,element,");
        List<String> r = rows(form.search(), "costobjectnum,elementnum");
        assertEquals(Arrays.asList("CO-101  :", "null E-MAT :", "CO-102  :", "null E-MAT :"), r);
    }

    @Test
    void drl15_exportNeedsTheQueryPermission() {
        // The call returns true together with the permission error, both for org 400 alone and for
        // org 400 mixed with org 100.
        form.set("org", new Object[] {400L});
        assertTrue(form.operation("exportexcel"));
        assertEquals(Collections.singletonList("error: 无“查询”权限，请联系管理员。"), shown());
        form.set("org", new Object[] {100L, 400L});
        assertTrue(form.operation("exportexcel"));
        assertEquals(Collections.singletonList("error: 无“查询”权限，请联系管理员。"), shown());
    }

    @Test
    void drl16_aSearchIsLogged() {
        form.search();
        assertTrue(shown().contains("log: 查询 | 查询成功 | sca_diffresultcomplevrpt"));
    }

    @Test
    void drl17_rowsWithTheYearTotalAsInTheComparisonReport() {
        // March only, with the year total turned on. 5102 is flagged 1 for its unallocated
        // difference, with comporddiff 0 and totalorddiff 165.
        form.set("endperiod", 202403L);
        form.set("startperiod", 202403L);
        form.set("difftypes", "G,");
        form.set("showqtycols", "comporddiff,totalorddiff,");
        form.set("viewtotal", true);
        form.set("displayunallocdiff", true);
        assertEquals(Arrays.asList("202403 5101 0 : 195 639", "202403 5102 1 : 0 165"),
                rows(form.search(), "period,costobject,isunallocdiff", "comporddiff", "totalorddiff"));
    }
}
