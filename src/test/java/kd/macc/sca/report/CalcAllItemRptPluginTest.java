/*
 * Drives the cost calculation item report form through a FormSession opened on example scenario
 * files, checking the F7 lists and the tips shown when an F7 is cancelled, how filter fields
 * clear, fill and show one another, the parameter handed to the query, the column set of each
 * display mode, and the summed rows with their subtotals. Every test starts from calcall.json,
 * opened fresh by the BeforeEach hook; tests that call open or reopenAs again replace that form
 * state part way through. The helpers read a result column as strings, find a row by a cell value,
 * print decimals without trailing zeros and find a column inside column groups.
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
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.field.BasedataEdit;
import kd.bos.stub.FormSession;
import kd.macc.sca.report.calcall.model.CalcAllItemRptParam;

/**
 * Jobs CAI-1..14 of the cost calculation item report and its subtotal functions HLP-1..3, on the
 * example scenarios calcall*.json (login org ORG-A, book BK-A1, calc results of 2024-01..03).
 */
class CalcAllItemRptPluginTest extends ReportTestBase {

    /**
     * Standard id used by the scenario's first search; cai4 expects it first in the standard F7
     * list, ahead of 9600.
     */
    private static final long SYS_STD = 730148448254487552L;

    /**
     * Runs before each test, so no test sees values set by another; a test that calls open again
     * starts over from that file.
     */
    @BeforeEach
    void openForm() throws IOException {
        open("calcall.json");
    }

    /** Searches with the system standard over both periods (the scenario's first search). */
    private FormSession.SearchResult searchBothPeriods() {
        // The standard and the periods are the fields this helper fills; cai11 shows a search from
        // the freshly opened form is refused as having unfilled required fields, while this
        // helper's search is not.
        form.set("materialgrpstd", SYS_STD);
        form.set("fperiod", new Object[] {202401L, 202402L});
        return form.search();
    }

    private static List<String> col(FormSession.SearchResult r, String key) {
        // String.valueOf turns a null cell into "null" and a number into its text, so every
        // expected list is compared as strings; subtotal and total rows expect "" in
        // costobjectnum, so those cells hold an empty string, not null.
        List<String> out = new ArrayList<>();
        r.getRows().forEach(row -> out.add(String.valueOf(row.get(key))));
        return out;
    }

    private static DynamicObject row(FormSession.SearchResult r, String key, String value) {
        // Returns the first row whose cell equals value, or null when none does; a cell of another
        // type than String never matches, because String.equals is false for it.
        return r.getRows().stream().filter(x -> value.equals(x.get(key))).findFirst().orElse(null);
    }

    /** A decimal cell as plain text without trailing zeros. */
    private static String dec(DynamicObject row, String key) {
        // Going through text first means a null cell becomes "null" and throws
        // NumberFormatException; toPlainString after stripTrailingZeros gives "700" for 700.00 and
        // "1500" rather than "1.5E+3".
        return new BigDecimal(String.valueOf(row.get(key))).stripTrailingZeros().toPlainString();
    }

    private static ReportColumn child(FormSession.SearchResult r, String key) {
        // Looks only one level into ReportColumnGroup children: a key that sits directly in the
        // top-level list, or deeper, gives null, and callers then fail on isHide or getCaption.
        for (AbstractReportColumn c : r.getColumns()) {
            if (c instanceof ReportColumnGroup) {
                for (AbstractReportColumn ch : ((ReportColumnGroup) c).getChildren()) {
                    if (key.equals(ch.getFieldKey())) {
                        return (ReportColumn) ch;
                    }
                }
            }
        }
        return null;
    }

    @Test
    void cai1_registersF7Listeners() {
        // The first plugin of the form is taken as the one that must be listening before each F7
        // opens.
        Object plugin = form.getPlugins().get(0);
        for (String key : Arrays.asList("org", "fmanuorg", "costaccount", "fcostcenter", "profitcenter", "fcostobject",
                "fperiod", "materialgrpstd", "fmulmaterialgroup", "fmulgroupmaterial")) {
            // The key is passed as the assertion message so a failure names the field.
            assertTrue(((BasedataEdit) form.getView().getControl(key)).getBeforeF7SelectListeners().contains(plugin), key);
        }
    }

    @Test
    void cai2_orgManuOrgBookAndPeriodListsOrTips() {
        assertEquals(Arrays.asList(100L, 200L), ids(form.f7("org").getRows()));
        assertEquals(Arrays.asList(100L, 300L, 310L), ids(form.f7("fmanuorg").getRows()));
        assertEquals(Arrays.asList(1001L, 1003L), ids(form.f7("costaccount").getRows()));
        assertEquals(Arrays.asList(202401L, 202402L, 202403L), ids(form.f7("fperiod").getRows()));
        // Clearing the book cancels only the period F7, with one tip; shown() returns the tips
        // gathered since its last call, so the next check sees only the three tips raised after
        // clearing the org.
        form.set("costaccount", null);
        assertTrue(form.f7("fperiod").isCancelled());
        assertEquals(Arrays.asList("tip: 请先选择成本账簿。"), shown());
        form.set("org", null);
        for (String key : Arrays.asList("fmanuorg", "costaccount", "fperiod")) {
            assertTrue(form.f7(key).isCancelled(), key);
        }
        assertEquals(Collections.nCopies(3, "tip: 请先选择核算组织。"), shown());
    }

    @Test
    void cai3_costCenterAndCostObjectLists() {
        assertEquals(Arrays.asList(601L, 604L), ids(form.f7("fcostcenter").getRows()));
        assertEquals(Arrays.asList(5001L, 5002L, 5101L, 5102L, 5103L), ids(form.f7("fcostobject").getRows()));
        // Choosing manufacturing org 310 narrows both lists to its single cost center and cost
        // object.
        form.set("fmanuorg", new Object[] {310L});
        assertEquals(Arrays.asList(604L), ids(form.f7("fcostcenter").getRows()));
        assertEquals(Arrays.asList(5103L), ids(form.f7("fcostobject").getRows()));
        form.set("fmanuorg", null);
        // With the manufacturing org cleared, cost center 601 alone narrows the cost objects to
        // three of the five.
        form.set("fcostcenter", new Object[] {601L});
        assertEquals(Arrays.asList(5002L, 5101L, 5102L), ids(form.f7("fcostobject").getRows()));
        form.set("costaccount", 3001L);
        assertEquals(Arrays.asList(601L, 602L, 603L, 604L), ids(form.f7("fcostcenter").getRows()));
        // a group book also lists the cost objects of the orgs it serves (5005 of org 200)
        assertEquals(Arrays.asList(5001L, 5004L, 5005L), ids(form.f7("fcostobject").getRows()));
        form.set("costaccount", null);
        assertTrue(form.f7("fcostcenter").isCancelled());
        form.set("org", null);
        assertTrue(form.f7("fcostobject").isCancelled());
        // Two tips in this order: the cost center F7 cancelled for the missing book, then the cost
        // object F7 cancelled for the missing org.
        assertEquals(Arrays.asList("tip: 请先选择成本账簿。", "tip: 请先确认核算组织后再选择。"), shown());
    }

    @Test
    void cai4_standardGroupAndMaterialLists() {
        assertEquals(Arrays.asList(SYS_STD, 9600L), ids(form.f7("materialgrpstd").getRows()));
        // Group and material F7s cancel until a standard is chosen, each adding the same tip,
        // hence two copies.
        assertTrue(form.f7("fmulmaterialgroup").isCancelled());
        assertTrue(form.f7("fmulgroupmaterial").isCancelled());
        assertEquals(Collections.nCopies(2, "tip: 请先选择物料分类标准。"), shown());
        form.set("materialgrpstd", SYS_STD);
        assertEquals(Arrays.asList(9001L, 9002L, 9101L, 9102L, 9103L), ids(form.f7("fmulgroupmaterial").getRows()));
        form.set("materialgrpstd", 9600L);
        assertEquals(Arrays.asList(9601L, 9602L), ids(form.f7("fmulmaterialgroup").getRows()));
        assertEquals(Arrays.asList(9101L, 9102L, 9103L), ids(form.f7("fmulgroupmaterial").getRows()));
        // Group 9602 narrows the material list from the three of standard 9600 to 9102 and 9103.
        form.set("fmulmaterialgroup", new Object[] {9602L});
        assertEquals(Arrays.asList(9102L, 9103L), ids(form.f7("fmulgroupmaterial").getRows()));
    }

    @Test
    void cai5_profitCenterListFollowsTheBook() {
        assertEquals(Arrays.asList(8801L, 8802L), ids(form.f7("profitcenter").getRows()));
        form.set("costaccount", null);
        assertTrue(form.f7("profitcenter").isCancelled());
        assertEquals(Arrays.asList("tip: 请先选择成本账簿。"), shown());
    }

    @Test
    void cai6_orgChangeSetsTheBookAndManuOrgVisibility() {
        form.set("fmanuorg", new Object[] {300L});
        form.set("profitcenter", 8801L);
        // Switching to org 200 sets its book BK-B1, clears the profit center and manufacturing org
        // and hides the manufacturing org field.
        form.set("org", 200L);
        assertEquals(Arrays.asList("BK-B1", "null", "[]"), Arrays.asList(value("costaccount"), value("profitcenter"), value("fmanuorg")));
        assertFalse(form.getView().isVisible("fmanuorg"));
        // Org 400 leaves both book and periods empty; returning to org 100 restores BK-A1 with the
        // single period 202402.
        form.set("org", 400L);
        assertEquals(Arrays.asList("null", "[]"), Arrays.asList(value("costaccount"), value("fperiod")));
        form.set("org", 100L);
        assertTrue(form.getView().isVisible("fmanuorg"));
        assertEquals(Arrays.asList("BK-A1", "[202402]", "[]"),
                Arrays.asList(value("costaccount"), value("fperiod"), value("fmanuorg")));
    }

    @Test
    void cai7_bookChangeSetsCurrencyPeriodAndProfitCenterVisibility() {
        assertFalse(form.getView().isVisible("profitcenter"));
        form.set("fperiod", new Object[] {202401L});
        // Book 1003 replaces the chosen period with 202402 and shows the profit center field; book
        // 1002 then sets currency CNY and period 202401, clears the profit center and hides it
        // again.
        form.set("costaccount", 1003L);
        assertEquals("[202402]", value("fperiod"));
        assertTrue(form.getView().isVisible("profitcenter"));
        form.set("profitcenter", 8801L);
        form.set("costaccount", 1002L);
        assertEquals(Arrays.asList("CNY", "[202401]", "null"),
                Arrays.asList(value("currency"), value("fperiod"), value("profitcenter")));
        assertFalse(form.getView().isVisible("profitcenter"));
    }

    @Test
    void cai8_displayFlagsExcludeEachOtherAndClearTheMaterialFilters() {
        form.set("showgroup", true);
        assertTrue(form.getView().isVisible("materialgrpstd"));
        form.set("materialgrpstd", 9600L);
        form.set("fmulmaterialgroup", new Object[] {9602L});
        // showgroup and isshowdetail exclude each other: turning detail on sets showgroup false
        // and clears the chosen groups.
        form.set("isshowdetail", true);
        assertEquals(Arrays.asList("false", "[]"), Arrays.asList(value("showgroup"), value("fmulmaterialgroup")));
        assertTrue(form.getView().isVisible("fmulgroupmaterial"));
        form.set("fmulmaterialgroup", new Object[] {9602L});
        form.set("fmulgroupmaterial", new Object[] {9102L});
        // Changing the group clears the chosen material; changing the standard at 620 clears both
        // groups and materials.
        form.set("fmulmaterialgroup", new Object[] {9601L});
        assertEquals("[]", value("fmulgroupmaterial"));
        form.set("fmulgroupmaterial", new Object[] {9101L});
        form.set("materialgrpstd", SYS_STD);
        assertEquals(Arrays.asList("[]", "[]"), Arrays.asList(value("fmulmaterialgroup"), value("fmulgroupmaterial")));
        form.set("fmulgroupmaterial", new Object[] {9101L});
        // Turning detail off clears the materials and hides the standard field.
        form.set("isshowdetail", false);
        assertEquals("[]", value("fmulgroupmaterial"));
        assertFalse(form.getView().isVisible("materialgrpstd"));
    }

    @Test
    void cai9_hpParamRestoresTheFilters() throws IOException {
        // A scenario with a passed parameter sets ten filter fields at opening, including two cost
        // objects and status A.
        open("calcall_hp.json");
        assertEquals(Arrays.asList("ORG-A", "BK-A1", "CNY", "[202401]", "[300]", "[601]", "[5101, 5102]", "A", "[9101]",
                "false"), Arrays.asList(value("org"), value("costaccount"), value("currency"), value("fperiod"),
                value("fmanuorg"), value("fcostcenter"), value("fcostobject"), value("bizstatus"),
                value("fmulgroupmaterial"), value("isshowdetail")));
    }

    @Test
    void cai10_drillInsSetThePassedFiltersAndSearch() throws IOException {
        open("calcall_calcresult.json");
        assertEquals(Arrays.asList("ORG-A", "[310]", "BK-A1", "[202401, 202402]", "[604]", "[5103]", "A", "JBFLBZ"),
                Arrays.asList(value("org"), value("fmanuorg"), value("costaccount"), value("fperiod"),
                        value("fcostcenter"), value("fcostobject"), value("bizstatus"), value("materialgrpstd")));
        // A drill-in fills the filters and runs exactly one search; the empty entries are subtotal
        // and total rows.
        assertEquals(1, form.getSearchCount());
        assertEquals(Arrays.asList("CO-103", "CO-103", "", "", "CO-103", "", "", ""),
                col(form.getLastResult(), "costobjectnum"));
        open("calcall_costconfirm.json");
        assertEquals(Arrays.asList("[202401]", "[601]", "[5102]", "B"),
                Arrays.asList(value("fperiod"), value("fcostcenter"), value("fcostobject"), value("bizstatus")));
        assertEquals(Arrays.asList("CO-102", "", "", ""), col(form.getLastResult(), "costobjectnum"));
        // Opening the form with 300 leaves org and book empty and hides the manufacturing org
        // field.
        reopenAs(300L, "sca_calcallitemrpt");
        assertEquals(Arrays.asList("null", "null"), Arrays.asList(value("org"), value("costaccount")));
        assertFalse(form.getView().isVisible("fmanuorg"));
    }

    @Test
    void cai11_verifyQueryNeedsTheFiltersAndHandsTheParamOn() throws IOException {
        assertEquals("有必填内容未填写。", form.search().getRefused());
        searchBothPeriods();
        // The parameter is kept in the query's custom params under the class name of
        // CalcAllItemRptParam.
        CalcAllItemRptParam p = (CalcAllItemRptParam) form.getQueryParam().getCustomParam()
                .get(CalcAllItemRptParam.class.getName());
        // Holds org 100, book 1001, currency id 1 and the chosen standard, the two periods in
        // order and amount precision 2.
        assertEquals(Arrays.asList(100L, 1001L, 1L, SYS_STD), Arrays.asList(p.getOrgId(), p.getCostAccountId(),
                p.getCurrencyId(), p.getMaterialgrpstd()));
        assertEquals(Arrays.asList(202401L, 202402L), p.getPeriodIds());
        assertEquals(2, p.getAmtprecision());
        form.set("org", null);
        assertEquals("有必填内容未填写。", form.search().getRefused());
        open("calcall_hp.json");
        // The hp scenario fills every required field, so its search is not refused.
        assertNull(form.search().getRefused());
    }

    @Test
    void cai12_columnsFollowTheDisplayMode() {
        // Default mode shows diff but no material, group or difference amount columns, and keeps
        // stdqty inside its group but hidden.
        FormSession.SearchResult r = searchBothPeriods();
        assertTrue(r.getKeys().contains("diff"));
        assertFalse(r.getKeys().contains("materialnum") || r.getKeys().contains("diffamount")
                || r.getKeys().contains("materialgroupnumber"));
        assertTrue(child(r, "stdqty").isHide());
        // Detail mode drops diff, adds the material, resource and quantity columns, and captions
        // totalqty as actual usage.
        form.set("isshowdetail", true);
        r = form.search();
        assertFalse(r.getKeys().contains("diff"));
        assertTrue(r.getKeys().containsAll(Arrays.asList("materialgroupnumber", "materialnum", "resourcenum",
                "costlevel", "stdqty", "diffqty", "diffamount")));
        assertEquals("实际用量", child(r, "totalqty").getCaption().getLocaleValue());
        // Group mode shows the group number but not the material number.
        form.set("showgroup", true);
        r = form.search();
        assertTrue(r.getKeys().contains("materialgroupnumber"));
        assertFalse(r.getKeys().contains("materialnum"));
    }

    @Test
    void cai13_afterQueryWritesTheLog() {
        // Drains earlier messages so the check sees only what the search wrote.
        shown();
        searchBothPeriods();
        assertTrue(shown().contains("log: 查询 | 查询成功 | sca_calcallitemrpt"));
    }

    @Test
    void cai14_rowsAreSummedPerItemAndOrderedWithTheirSubtotals() {
        FormSession.SearchResult r = searchBothPeriods();
        // Seven rows of the first period end with its subtotal, five of the second with theirs,
        // and the grand total comes last.
        assertEquals(Arrays.asList("2024年1期", "2024年1期", "2024年1期", "2024年1期", "2024年1期", "2024年1期", "2024年1期",
                "2024年1期小计", "2024年2期", "2024年2期", "2024年2期", "2024年2期", "2024年2期", "2024年2期小计", "合计"),
                col(r, "periodname"));
        assertEquals(Arrays.asList("CO-101", "CO-101", "CO-102", "", "CO-103", "CO-103", ""),
                col(r, "costobjectnum").subList(0, 7));
        // The second row is a material element row whose material cell is 0; its quantity 150,
        // amount 700 and diff 20 are the summed values.
        DynamicObject mat = r.getRows().get(1);
        assertEquals(Arrays.asList("E-MAT", "0"), Arrays.asList(mat.get("elementnum"), String.valueOf(mat.get("material"))));
        assertEquals(Arrays.asList("150", "700", "20"),
                Arrays.asList(dec(mat, "pdcurrqty"), dec(mat, "pdcurramount"), dec(mat, "diff")));
    }

    @Test
    void cai14_filtersNarrowTheRows() {
        form.set("materialgrpstd", SYS_STD);
        form.set("fperiod", new Object[] {202401L, 202402L, 202403L});
        form.set("fmanuorg", new Object[] {300L});
        form.set("bizstatus", "A");
        FormSession.SearchResult r = form.search();
        // Manufacturing org 300 with status A over three periods leaves CO-101 only; the empty
        // entries are subtotal and total rows.
        assertEquals(Arrays.asList("CO-101", "CO-101", "", "", "CO-101", "CO-101", "", "", "CO-101", "", "", ""),
                col(r, "costobjectnum"));
        form.set("fperiod", new Object[] {202401L});
        form.set("fmanuorg", null);
        form.set("bizstatus", null);
        form.set("fcostobject", new Object[] {5102L});
        form.set("isshowdetail", true);
        form.set("fmulgroupmaterial", new Object[] {9103L});
        // Detail mode with cost object 5102 and material 9103 leaves the single material row
        // M-003, followed by three rows without a material number.
        assertEquals(Arrays.asList("M-003", "", "", ""), col(form.search(), "materialnum"));
    }

    @Test
    void cai14_profitCenterNarrowsTheRows() {
        form.set("materialgrpstd", SYS_STD);
        form.set("costaccount", 1003L);
        form.set("profitcenter", 8802L);
        // Profit center 8802 on book 1003 leaves cost object CO-103 only.
        assertEquals(Arrays.asList("CO-103", "", "", ""), col(form.search(), "costobjectnum"));
    }

    @Test
    void cai14_groupsAreThoseOfTheChosenStandard() {
        form.set("showgroup", true);
        form.set("materialgrpstd", 9600L);
        form.set("fperiod", new Object[] {202401L});
        form.set("fcostobject", new Object[] {5101L});
        FormSession.SearchResult r = form.search();
        // Standard 9600 groups the rows into C1 and C2, and the C1 row sums to an amount of 500;
        // choosing group 9602 then leaves C2 only.
        assertEquals(Arrays.asList("", "C1", "C2", "", "", ""), col(r, "materialgroupnumber"));
        assertEquals("500", dec(r.getRows().get(1), "pdcurramount"));
        form.set("fmulmaterialgroup", new Object[] {9602L});
        assertEquals(Arrays.asList("C2", "", "", ""), col(form.search(), "materialgroupnumber"));
    }

    @Test
    void hlp1_costCenterSubtotal() {
        // The cost center subtotal is found by its name with the subtotal suffix; periodord 0 with
        // costcenterord 1 marks this kind of row, and cost object 0 with an empty number marks it
        // as no cost object row.
        DynamicObject sub = row(searchBothPeriods(), "costcentername", "装配车间小计");
        assertEquals(Arrays.asList("2024年1期", "CC-01", "0", "1", "", "0"), Arrays.asList(sub.get("periodname"),
                sub.get("costcenternum"), sub.get("periodord"), sub.get("costcenterord"), sub.get("costobjectnum"),
                String.valueOf(sub.get("costobject"))));
        // The amounts are summed over the cost center, while the quantity reads 0 on this subtotal
        // row.
        assertEquals(Arrays.asList("1650", "1390", "30",
                "5", "0"), Arrays.asList(dec(sub, "pdcurramount"), dec(sub, "pdcompanount"),
                dec(sub, "diff"), dec(sub, "totalupdatediff"), dec(sub, "pdcurrqty")));
    }

    @Test
    void hlp2_periodSubtotal() {
        DynamicObject sub = row(searchBothPeriods(), "periodname", "2024年1期小计");
        // The period subtotal has both ord flags 1 and an empty cost center, which tells it apart
        // from the cost center subtotal.
        assertEquals(Arrays.asList("", "", "1", "1"), Arrays.asList(sub.get("costcentername"), sub.get("costcenternum"),
                sub.get("periodord"), sub.get("costcenterord")));
        assertEquals(Arrays.asList("2650", "2070", "110"),
                Arrays.asList(dec(sub, "pdcurramount"), dec(sub, "stdamount"), dec(sub, "diff")));
    }

    @Test
    void hlp3_grandTotal() {
        FormSession.SearchResult r = searchBothPeriods();
        // The grand total is the last row; it carries the same ord flags as a period subtotal and
        // is told apart by its period name.
        DynamicObject total = r.getRows().get(r.getRows().size() - 1);
        assertEquals(Arrays.asList("合计", "", "1", "1"), Arrays.asList(total.get("periodname"),
                total.get("costcentername"), total.get("periodord"), total.get("costcenterord")));
        assertEquals(Arrays.asList("470", "3450", "130", "8"),
                Arrays.asList(dec(total, "pdstartamount"), dec(total, "pdcurramount"), dec(total, "diff"),
                        dec(total, "totalupdatediff")));
    }
}
