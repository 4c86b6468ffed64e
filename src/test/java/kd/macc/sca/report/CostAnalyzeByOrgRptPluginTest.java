/*
 * Drives the cost analysis by accounting org report through a stubbed form session loaded from
 * costanalyzebyorg.json, with one test for each job from CAO-1 to CAO-18. The form has no
 * production org fields, so a search takes every production org of the accounting org, and books
 * alone drive the orgs. Each test starts from the freshly opened form, changes fields with
 * form.set, and then checks field values, lookup lists, tips and logs from shown(), refusals or
 * result rows. The search helper sets the compare book, products, start period and level, and the
 * row tests rely on the data that this choice yields.
 */
package kd.macc.sca.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.stub.FormSession;

/** Jobs CAO-1..18 of the cost analysis by accounting org (example costanalyzebyorg.json). */
class CostAnalyzeByOrgRptPluginTest extends CostAnalyzeRptTestBase {

    /**
     * Runs before every test, so each test starts from the defaults checked in CAO-2.
     */
    @BeforeEach
    void openForm() throws IOException {
        open("costanalyzebyorg.json");
    }

    /** Both books, both periods, products P-001/P-002/H-001, two levels of detail. */
    private FormSession.SearchResult search() {
        // Only the compare book is set; no production org has to follow it on this form.
        form.set("comparecostaccount", 2001L);
        form.set("mulproduct", Arrays.asList(4801L, 4802L, 4811L));
        form.set("startperiod", 202401L);
        form.set("displaylevel", 2);
        return form.search();
    }

    @Test
    void cao1_registersTheF7Listeners() {
        assertTrue(listensTo("costaccount", "comparecostaccount", "startperiod", "endperiod", "materialgrpstd", "mulproduct",
                "mulmaterialtype", "mulmaterial", "mulprofitcenter", "comparemulprofitcenter"));
        // The form has no prodorg field, which is why searches take every production org of the
        // accounting org.
        assertFalse(form.getMeta().getFields().containsKey("prodorg"));
    }

    @Test
    void cao2_openTakesTheLoginOrgAndItsOnlyStartedBook() {
        assertEquals(Arrays.asList("ORG-A", "ORG-A", "BK-A1", "BK-A1", "CNY", "2024-02", "2024-02"), Arrays.asList(value("org"),
                value("compareorg"), value("costaccount"), value("comparecostaccount"), value("currency"), value("startperiod"), value("endperiod")));
        reopenAs(200L, "sca_costanalyzebyorgrpt"); // two started books
        assertEquals(Arrays.asList("null", "null", "null"), Arrays.asList(value("org"), value("compareorg"), value("costaccount")));
    }

    @Test
    void cao3_bookChangeTakesItsAccountingOrgAndIsCopiedToTheCompareBook() {
        form.set("costaccount", 2002L);
        assertEquals(Arrays.asList("ORG-B", "BK-B2", "ORG-B"), Arrays.asList(value("org"), value("comparecostaccount"), value("compareorg")));
        form.set("costaccount", null);
        assertEquals(Arrays.asList("null", "null", "null"), Arrays.asList(value("org"), value("comparecostaccount"), value("compareorg")));
        // A book with no accounting org still copies into the compare side, but leaves both orgs
        // empty.
        form.set("costaccount", 2003L); // a book with no accounting org
        assertEquals(Arrays.asList("null", "BK-B3", "null"), Arrays.asList(value("org"), value("comparecostaccount"), value("compareorg")));
    }

    @Test
    void cao4_currencyComesFromTheBooksPolicyOrIsCleared() {
        form.set("costaccount", 1003L);
        assertEquals("null", value("currency"));
        form.set("costaccount", 1001L);
        assertEquals("CNY", value("currency"));
    }

    @Test
    void cao5_compareBookChangeTakesItsAccountingOrg() {
        form.set("comparecostaccount", 2002L);
        // Changing the compare book sets only the compare org and leaves the main book at BK-A1.
        assertEquals(Arrays.asList("ORG-B", "BK-A1"), Arrays.asList(value("compareorg"), value("costaccount")));
    }

    @Test
    void cao6_periodsBeyondTheMainBooksCurrentPeriodAreReset() {
        form.set("startperiod", 202401L);
        // Compare book 2001 keeps the start at 2024-01.
        form.set("comparecostaccount", 2001L);
        assertEquals("2024-01", value("startperiod"));
        // An end beyond the current period 2024-02 makes the next compare book change reset both
        // ends.
        form.set("endperiod", 202403L);
        form.set("comparecostaccount", 2002L);
        assertEquals(Arrays.asList("2024-02", "2024-02"), Arrays.asList(value("startperiod"), value("endperiod")));
    }

    @Test
    void cao7_periodOrderDependentChoicesAndExclusiveSumModes() {
        form.set("startperiod", 202403L);
        assertEquals("2024-03", value("endperiod"));
        form.set("startperiod", 202402L);
        form.set("endperiod", 202401L);
        assertEquals("2024-02", value("endperiod"));
        form.set("mulmaterialtype", Arrays.asList(4712L));
        form.set("mulmaterial", Arrays.asList(4822L));
        form.set("materialgrpstd", 4701L);
        form.set("comparemulprofitcenter", Arrays.asList(5113L));
        form.set("compareprofitcentergroup", Arrays.asList(5102L));
        // Here sumbyperiod is switched on first, so switching on onlysumrow turns it off.
        form.set("sumbyperiod", true);
        form.set("onlysumrow", true);
        assertEquals(Arrays.asList("[]", "[]", "[]", "false"), Arrays.asList(value("mulmaterialtype"), value("mulmaterial"),
                value("comparemulprofitcenter"), value("sumbyperiod")));
    }

    @Test
    void cao8_bookListsAreStartedBooksAndCompareBooksShareCurrencyAndPeriodType() {
        assertEquals(Arrays.asList(1001L, 2001L, 2002L), f7("costaccount"));
        assertEquals(Arrays.asList(1001L, 2001L), f7("comparecostaccount"));
        // A book that is not started gives an empty compare list, whereas no book at all gives
        // null and a tip.
        form.set("costaccount", 1003L); // not started: nothing to compare with
        assertEquals(Arrays.asList(), f7("comparecostaccount"));
        form.set("costaccount", null);
        assertNull(f7("comparecostaccount"));
        assertEquals(Arrays.asList("tip: 请先选择成本账簿。"), shown());
    }

    @Test
    void cao9_periodListJoinsBothBooksUsablePeriodsAfterFourChecks() {
        form.set("comparecostaccount", 2002L);
        // 202451 appears only while book 2002 is the compare book.
        assertEquals(Arrays.asList(202401L, 202402L, 202451L), f7("startperiod"));
        // Clearing org, compare org and books one at a time fails the four checks in turn; the
        // tips below follow that order.
        form.set("compareorg", null);
        assertNull(f7("startperiod"));
        form.set("comparecostaccount", null);
        assertNull(f7("endperiod"));
        form.set("org", null);
        assertNull(f7("startperiod"));
        form.set("costaccount", null);
        assertNull(f7("startperiod"));
        assertEquals(Arrays.asList("tip: 比较成本账簿对应的比较核算组织未维护。", "tip: 请先选择比较成本账簿。",
                "tip: 成本账簿对应的核算组织未维护。", "tip: 请先选择成本账簿。"), shown());
    }

    @Test
    void cao10_materialListsFollowTheOrgsAndTheGroupStandard() {
        form.set("comparecostaccount", 2001L);
        assertEquals(Arrays.asList(4801L, 4802L, 4811L, 4821L, 4822L), f7("mulmaterial"));
        form.set("mulmaterialtype", Arrays.asList(4713L));
        // Type 4713 narrows the materials to 4811.
        assertEquals(Arrays.asList(4811L), f7("mulmaterial"));
        form.set("compareorg", null);
        assertNull(f7("mulmaterial"));
        assertNull(f7("mulproduct"));
        form.set("materialgrpstd", null);
        assertNull(f7("mulmaterialtype"));
        assertNull(f7("mulmaterial"));
        // The standard tips here use different wording from the production-org form's tips.
        assertEquals(Arrays.asList("tip: 请先选择比较成本账簿。", "tip: 请先选择比较成本账簿。", "tip: 请选择物料分类标准。",
                "tip: 请选择物料分类标准。"), shown());
    }

    @Test
    void cao11_profitCenterListsUseTheOtherFormsTips() {
        // Group 5102 leaves only its centre 5112 for the main side.
        form.set("mulprofitcentergroup", Arrays.asList(5102L));
        assertEquals(Arrays.asList(5112L), f7("mulprofitcenter"));
        form.set("costaccount", null);
        assertNull(f7("mulprofitcenter"));
        assertNull(f7("comparemulprofitcenter"));
        assertEquals(Arrays.asList("tip: 请先选择成本账簿。", "tip: 请先选择比较成本账簿。"), shown());
    }

    @Test
    void cao12_searchNamesTheFirstMissingFilter() {
        form.set("materialgrpstd", null);
        form.set("currency", null);
        List<String> refused = new ArrayList<>();
        // The first two fixes fill the filter just named. After that, each fix clears one checked
        // earlier, down to the book; the refusal wording differs from the production-org form.
        Object[][] fixes = {{"mulproduct", Arrays.asList(4801L)}, {"currency", 1L}, {"endperiod", null}, {"startperiod", null},
            {"comparecostaccount", null}, {"costaccount", null}};
        // Eight searches for seven fixes, because each refusal is recorded before its fix.
        for (Object[] fix : fixes) {
            refused.add(form.search().getRefused());
            form.set((String) fix[0], fix[1]);
        }
        refused.add(form.search().getRefused());
        assertEquals(Arrays.asList("请先选择产品", "成本账簿未维护币种。", "请选择物料分类标准。", "请选择结束期间。", "请选择开始期间。",
                "请选择要比较的成本账簿。", "请选择成本账簿。"), refused);
    }

    @Test
    void cao13_beforeQueryAddsTheAppAndFlagsBooksWithoutStandardCost() {
        search();
        FilterInfo filter = form.getQueryParam().getFilter();
        assertEquals("sca", filter.getString("appnum"));
        assertFalse(filter.containProp("notQuery"));
        // Book 1002 lacks standard cost, so the search sets notQuery and returns no rows.
        form.set("costaccount", 1002L);
        assertEquals(0, form.search().getRows().size());
        assertTrue(form.getQueryParam().getFilter().containProp("notQuery"));
    }

    @Test
    void cao14_hiddenColumnsFollowTheModes() {
        // onlymaterialtype alone hides the material columns but keeps entryperiod; sumbyperiod
        // alone does the reverse.
        form.set("onlymaterialtype", true);
        List<String> keys = search().getKeys();
        assertFalse(keys.contains("materialname"));
        assertTrue(keys.contains("entryperiod"));
        form.set("onlymaterialtype", false);
        form.set("sumbyperiod", true);
        keys = form.search().getKeys();
        assertTrue(keys.contains("materialname"));
        assertFalse(keys.contains("entryperiod"));
    }

    @Test
    void cao15_searchWritesTheOperationLog() {
        search();
        assertTrue(shown().contains("log: 查询 | 查询成功 | sca_costanalyzebyorgrpt"));
    }

    @Test
    void cao16_defaultSearchTakesEveryProductionOrgOfTheAccountingOrg() {
        search();
        // The same 21 rows as the production-org form's default layout.
        assertEquals(21, rows().size());
        // the bill of the org's own workshop (100) counts with that of MFG-1: heads 100 + 20
        assertEquals(Arrays.asList("120", "6000", "50"), cells(row(202401, 4801, ""), "cursumqty", "cursumamt", "curunitamt"));
        // details are divided by the heads of both bills, once per bill
        assertEquals(Arrays.asList("0.0416666667", "240", "2500", "20.8333333333"), Arrays.asList(cell(row(202401, 4801, "4801@0@4931"),
                "curqty"), cell(row(202401, 4801, "4801@4822"), "cursumqty"), cell(row(202401, 4801, "4801@4822"), "cursumamt"),
                cell(row(202401, 4801, "4801@4822"), "curunitamt")));
        // The period total's 170 heads and unit amount 70 sum the product rows of 2024-01.
        assertEquals(Arrays.asList("170", "70", "80", "52"), cells(row(202401, 0, ""), "cursumqty", "curunitamt", "cursumqty1", "curunitamt1"));
        // The grand total has istop 2, like the other form.
        assertEquals(Arrays.asList("300", "2"), cells(row(0, 0, ""), "cursumqty", "istop"));
    }

    @Test
    void cao17_optionModes() {
        search();
        form.set("onlysumrow", true);
        form.search();
        assertEquals(Arrays.asList("202401/4801/0", "202401/4802/0", "202401/0/合计", "202402/4801/0", "202402/4802/0",
                "202402/0/合计", "0/0/合计"), layout());
        form.set("sumbyperiod", true);
        form.search();
        // Merging periods gives 240 heads at a weighted 51.
        assertEquals(Arrays.asList("240", "51"), cells(row(0, 4801, ""), "cursumqty", "curunitamt"));
        form.set("sumbyperiod", false);
        form.set("materialgrpstd", 4701L);
        form.set("onlymaterialtype", true);
        form.search();
        // As on the other form, type paths replace material paths, with material 0.
        assertEquals(Arrays.asList("202401/4801/0", "202401/4801/1/0@4722", "202401/4801/1/0@4723", "202401/4801/2/0@4723@4721",
                "202401/4802/0", "202401/4802/1/0@4721", "202401/0/合计"), layout().subList(0, 7));
    }

    @Test
    void cao18_differencesRoundingAndDroppedRows() {
        search();
        // The H-001 row under P-001 in 2024-01.
        DynamicObject h1 = row(202401, 4801, "4801@4811");
        // 100 / 120 rounds to the piece precision of H-001; rates against the main product's 50
        assertEquals(Arrays.asList("1", "25", "-7.0000000000", "-28.00%", "50.00%", "-14.00%"),
                cells(h1, "curqty", "curunitamt", "unitamtdif", "unitamtdifrate", "unitamtdifratio", "affectdif"));
        // qtydif -0.538 is 2.088 minus the compare quantity 2.626.
        assertEquals(Arrays.asList("2.088", "-0.538"), cells(row(202401, 4801, "4801@4811@4821"), "curqty", "qtydif"));
        // H-001 has no cost of its own, so no row with it as product survives.
        assertTrue(rows().stream().noneMatch(r -> DynamicObject.toLong(r.get("productnum")) == 4811L));
        // Every row carries the 29 query columns.
        assertEquals(29, queryColumns(rows().get(0)).size());
    }
}
