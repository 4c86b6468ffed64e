/*
 * Drives the cost comparison by production org report through a stubbed form session loaded from
 * costanalyzebymorg.json, with one test for each job from CAM-1 to CAM-20. Each test starts from
 * the freshly opened form, changes fields with form.set, and then reads back one of these: field
 * values, lookup lists, the tip and log lines returned by shown(), search refusals or result rows.
 * The search helper fills every filter the report needs, so the row tests share one layout. A test
 * that changes the book after searching must set the production orgs again, because a book change
 * clears them. Expected numbers come from the example data, so editing that file moves most
 * assertions.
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

/** Jobs CAM-1..20 of the cost comparison by production org (example costanalyzebymorg.json). */
class CostAnalyzeByMOrgRptPluginTest extends CostAnalyzeRptTestBase {

    /**
     * Id expected first in the materialgrpstd list of CAM-12, ahead of the standard 4701 that
     * other tests choose.
     */
    private static final long SYS_STD = 730148448254487552L;

    /**
     * Runs before every test, so each test starts from the opened defaults that CAM-2 checks:
     * ORG-A, BK-A1, CNY and 2024-02.
     */
    @BeforeEach
    void openForm() throws IOException {
        open("costanalyzebymorg.json");
    }

    /** Both sides, both periods, products P-001/P-002/H-001, two levels of detail. */
    private FormSession.SearchResult search() {
        // Compare book 2001 gives the compare side ORG-B. The production orgs 300 and 320 are what
        // each side's list offers (CAM-10), and they are set after the books because a book change
        // clears them.
        form.set("comparecostaccount", 2001L);
        form.set("prodorg", 300L);
        form.set("compareprodorg", 320L);
        form.set("mulproduct", Arrays.asList(4801L, 4802L, 4811L));
        // Only the start moves back; the end keeps the default 2024-02, so rows of both periods
        // come back.
        form.set("startperiod", 202401L);
        // Level 2 keeps the deepest tree rows, such as 4801@4811@4821, that the row tests read.
        form.set("displaylevel", 2);
        return form.search();
    }

    @Test
    void cam1_registersTheF7Listeners() {
        // The twelve fields cover both sides' books, orgs, periods and filters; the two profit
        // centre group fields are not among them.
        assertTrue(listensTo("costaccount", "prodorg", "comparecostaccount", "compareprodorg", "startperiod", "endperiod",
                "materialgrpstd", "mulproduct", "mulmaterialtype", "mulmaterial", "mulprofitcenter", "comparemulprofitcenter"));
    }

    @Test
    void cam2_openTakesTheLoginOrgAndItsOnlyRestoringStdBook() {
        // The login org has exactly one qualifying book, so both sides take BK-A1 and both ends
        // take its current period 2024-02.
        assertEquals(Arrays.asList("ORG-A", "ORG-A", "BK-A1", "BK-A1", "CNY", "2024-02", "2024-02"), Arrays.asList(value("org"),
                value("compareorg"), value("costaccount"), value("comparecostaccount"), value("currency"), value("startperiod"), value("endperiod")));
        reopenAs(200L, "sca_costanalyzebymorgrpt"); // two started books: none chosen, orgs cleared
        assertEquals(Arrays.asList("null", "null", "null", "null"),
                Arrays.asList(value("org"), value("compareorg"), value("costaccount"), value("comparecostaccount")));
        // Org 300 appears elsewhere as a production org, and opening with it fills neither the
        // org, the book nor the currency.
        reopenAs(300L, "sca_costanalyzebymorgrpt"); // not an accounting org
        assertEquals(Arrays.asList("null", "null", "null"), Arrays.asList(value("org"), value("costaccount"), value("currency")));
    }

    @Test
    void cam3_bookChangeTakesItsSysparamOrgAndIsCopiedToTheCompareBook() {
        // prodorg is set first so that the book change can be seen clearing it.
        form.set("prodorg", 300L);
        form.set("costaccount", 2001L);
        // The same book is copied into the compare side, shown as BK-B1, together with its org
        // ORG-B.
        assertEquals(Arrays.asList("ORG-B", "CNY", "BK-B1", "ORG-B", "null"), Arrays.asList(value("org"), value("currency"),
                value("comparecostaccount"), value("compareorg"), value("prodorg")));
        // Clearing the book keeps the org but clears the currency and the compare book; the by-org
        // form clears the org as well (CAO-3).
        form.set("costaccount", null);
        assertEquals(Arrays.asList("ORG-B", "null", "null"), Arrays.asList(value("org"), value("currency"), value("comparecostaccount")));
    }

    @Test
    void cam4_currencyComesFromTheBooksPolicyOrIsCleared() {
        form.set("costaccount", 2002L);
        assertEquals("CNY", value("currency"));
        form.set("costaccount", 1003L); // its policy has no currency
        assertEquals("null", value("currency"));
    }

    @Test
    void cam5_compareBookChangeTakesTheCompareOrgAndClearsTheCompareProdOrg() {
        // Set before the compare book so that the book change can be seen clearing it.
        form.set("compareprodorg", 300L);
        form.set("comparecostaccount", 2001L);
        assertEquals(Arrays.asList("ORG-B", "null"), Arrays.asList(value("compareorg"), value("compareprodorg")));
        // Book 1003 is not offered in the compare list of CAM-9, yet setting it directly still
        // moves the compare org to ORG-A.
        form.set("comparecostaccount", 1003L);
        assertEquals("ORG-A", value("compareorg"));
    }

    @Test
    void cam6_periodsBeyondTheMainBooksCurrentPeriodAreReset() {
        form.set("startperiod", 202401L);
        form.set("comparecostaccount", 2002L); // the compare book's week periods play no part
        assertEquals(Arrays.asList("2024-01", "2024-02"), Arrays.asList(value("startperiod"), value("endperiod")));
        // An end past the current period 2024-02 makes the next compare book change reset both
        // ends to 2024-02, the start included.
        form.set("endperiod", 202403L);
        form.set("comparecostaccount", 2001L);
        assertEquals(Arrays.asList("2024-02", "2024-02"), Arrays.asList(value("startperiod"), value("endperiod")));
    }

    @Test
    void cam7_theEndPeriodNeverPrecedesTheStart() {
        // A start after the end pulls the end up to it, and an end set before the start is put
        // back to the start.
        form.set("startperiod", 202403L);
        assertEquals("2024-03", value("endperiod"));
        form.set("startperiod", 202402L);
        form.set("endperiod", 202401L);
        assertEquals("2024-02", value("endperiod"));
    }

    @Test
    void cam8_dependentChoicesAreClearedAndTheTwoSumModesExcludeEachOther() {
        // Changing the material type clears chosen materials, changing the standard clears the
        // types, and changing either side's profit centre group clears that side's centres.
        form.set("mulmaterialtype", Arrays.asList(4712L));
        form.set("mulmaterial", Arrays.asList(4821L));
        form.set("mulmaterialtype", Arrays.asList(4711L));
        assertEquals("[]", value("mulmaterial"));
        form.set("materialgrpstd", 4701L);
        assertEquals("[]", value("mulmaterialtype"));
        form.set("mulprofitcenter", Arrays.asList(5112L));
        form.set("comparemulprofitcenter", Arrays.asList(5113L));
        form.set("mulprofitcentergroup", Arrays.asList(5101L));
        form.set("compareprofitcentergroup", Arrays.asList(5101L));
        assertEquals(Arrays.asList("[]", "[]"), Arrays.asList(value("mulprofitcenter"), value("comparemulprofitcenter")));
        // Switching on the second sum mode turns the first one off, whichever order is used.
        form.set("onlysumrow", true);
        form.set("sumbyperiod", true);
        assertEquals("false", value("onlysumrow"));
        form.set("onlysumrow", true);
        assertEquals("false", value("sumbyperiod"));
    }

    @Test
    void cam9_bookListsAreRestoringStartedBooksAndCompareBooksShareThePolicy() {
        // The compare list drops 2002, which does not share the chosen book's policy.
        assertEquals(Arrays.asList(1001L, 2001L, 2002L), f7("costaccount"));
        assertEquals(Arrays.asList(1001L, 2001L), f7("comparecostaccount"));
        form.set("costaccount", null);
        // With no main book the compare list is null, not empty, and one tip is shown.
        assertNull(f7("comparecostaccount"));
        assertEquals(Arrays.asList("tip: 请先选择成本账簿。"), shown());
    }

    @Test
    void cam10_prodOrgListsArePermittedProductionOrgsOfTheAccountingOrg() {
        assertEquals(Arrays.asList(100L, 300L), f7("prodorg")); // 500 is related but not permitted
        form.set("comparecostaccount", 2001L);
        // Compare book 2001 gives ORG-B, whose only permitted production org is 320.
        assertEquals(Arrays.asList(320L), f7("compareprodorg"));
        form.set("compareorg", null);
        assertNull(f7("compareprodorg"));
        form.set("org", null);
        assertNull(f7("prodorg"));
        assertEquals(Arrays.asList("tip: 请先选择比较成本账簿。", "tip: 请先选择成本账簿。"), shown());
    }

    @Test
    void cam11_periodListJoinsBothBooksUsablePeriodsAfterFourChecks() {
        form.set("comparecostaccount", 2002L);
        // 202451 comes in only because book 2002 is now the compare book; the main book gives
        // 2024-01 and 2024-02.
        assertEquals(Arrays.asList(202401L, 202402L, 202451L), f7("startperiod"));
        form.set("comparecostaccount", 1003L); // no current period: its filter is left out
        FormSession.F7Result list = form.f7("endperiod");
        assertEquals(Arrays.asList(202401L, 202402L), ids(list.getRows()));
        // With the compare book lacking a current period, the filter keeps just two nests.
        assertEquals(2, list.getFilters().get(0).getNests(true).size()); // no "or" nest
        // Each clear below breaks one more of the four checks: compare org, compare book, org,
        // then book. The tips at the end come in that order.
        form.set("compareorg", null);
        assertNull(f7("startperiod"));
        form.set("comparecostaccount", null);
        assertNull(f7("startperiod"));
        form.set("org", null);
        assertNull(f7("startperiod"));
        form.set("costaccount", null);
        assertNull(f7("endperiod"));
        assertEquals(Arrays.asList("tip: 比较成本账簿对应的比较核算组织未维护。", "tip: 请先选择比较成本账簿。",
                "tip: 成本账簿对应的核算组织未维护。", "tip: 请先选择成本账簿。"), shown());
    }

    @Test
    void cam12_materialListsFollowTheOrgsAndTheGroupStandard() {
        assertEquals(Arrays.asList(SYS_STD, 4701L), f7("materialgrpstd"));
        assertEquals(Arrays.asList(4711L, 4712L, 4713L), f7("mulmaterialtype"));
        assertEquals(Arrays.asList(4801L, 4802L, 4811L, 4822L), f7("mulproduct")); // 4821 of org 200, 4823 of org 500
        form.set("comparecostaccount", 2001L);
        // Compare book 2001 adds 4821, so the product list covers the orgs of both sides.
        assertEquals(Arrays.asList(4801L, 4802L, 4811L, 4821L, 4822L), f7("mulproduct"));
        form.set("mulmaterialtype", Arrays.asList(4712L));
        // Type 4712 narrows the material list to its two materials.
        assertEquals(Arrays.asList(4821L, 4822L), f7("mulmaterial"));
        form.set("mulmaterialtype", null);
        form.set("materialgrpstd", 4701L);
        assertEquals(Arrays.asList(4811L, 4821L, 4822L), f7("mulmaterial"));
        form.set("compareorg", null);
        assertNull(f7("mulmaterial"));
        assertNull(f7("mulproduct"));
        form.set("org", null);
        assertNull(f7("mulproduct"));
        form.set("materialgrpstd", null);
        assertNull(f7("mulmaterialtype"));
        assertNull(f7("mulmaterial"));
        // One tip is shown for each null list, in the order the lists were asked for.
        assertEquals(Arrays.asList("tip: 请先选择比较成本账簿。", "tip: 请先选择比较成本账簿。", "tip: 请先选择成本账簿。",
                "tip: 请先选择物料分类标准。", "tip: 请先选择物料分类标准。"), shown());
    }

    @Test
    void cam13_profitCenterListsAreTheOrgsCentresOfTheChosenGroups() {
        form.set("comparecostaccount", 2001L);
        // The main centres 5111 and 5112 come back with no group chosen.
        assertEquals(Arrays.asList(5111L, 5112L), f7("mulprofitcenter"));
        form.set("compareprofitcentergroup", Arrays.asList(5102L));
        // Group 5102 holds none of the compare org's centres, so the list is empty rather than
        // null and no tip is shown.
        assertEquals(Arrays.asList(), f7("comparemulprofitcenter"));
        form.set("costaccount", null);
        assertNull(f7("mulprofitcenter"));
        assertNull(f7("comparemulprofitcenter"));
        assertEquals(Arrays.asList("tip: 请先选择成本账簿。", "tip: 请先选择比较成本账簿。"), shown());
    }

    @Test
    void cam14_searchNamesTheFirstMissingFilter() {
        form.set("costaccount", 1003L); // no currency; clears both production orgs
        form.set("materialgrpstd", null);
        form.set("mulproduct", Arrays.asList(4801L));
        List<String> refused = new ArrayList<>();
        // The first three fixes fill the filter just named. Each later fix clears a filter that is
        // checked before every one still missing, stepping back to the book itself.
        Object[][] fixes = {{"prodorg", 300L}, {"compareprodorg", 300L}, {"currency", 1L}, {"mulproduct", null},
            {"endperiod", null}, {"startperiod", null}, {"comparecostaccount", null}, {"costaccount", null}};
        // The refusal is recorded before its fix is applied, so eight fixes give nine searches.
        for (Object[] fix : fixes) {
            refused.add(form.search().getRefused());
            form.set((String) fix[0], fix[1]);
        }
        refused.add(form.search().getRefused());
        assertEquals(Arrays.asList("请先选择生产组织。", "请先选择比较生产组织。", "成本账簿未维护币种。", "请选择物料分类标准。", "请先选择产品",
                "请选择结束期间。", "请先选择开始期间。", "请先选择比较成本账簿。", "请先选择成本账簿。"), refused);
    }

    @Test
    void cam15_beforeQueryAddsTheAppAndFlagsBooksWithoutStandardCost() {
        // Book 2001 has standard cost, so the filter carries the app number but no notQuery flag.
        search();
        FilterInfo filter = form.getQueryParam().getFilter();
        assertEquals("sca", filter.getString("appnum"));
        assertFalse(filter.containProp("notQuery"));
        // Book 1002 lacks standard cost. Both production orgs are set again because the book
        // change cleared them.
        form.set("costaccount", 1002L);
        form.set("prodorg", 300L);
        form.set("compareprodorg", 300L);
        form.search();
        assertTrue(form.getQueryParam().getFilter().containProp("notQuery"));
    }

    @Test
    void cam16_materialColumnsFollowOnlyMaterialTypeAndThePeriodColumnSumByPeriod() {
        assertTrue(search().getKeys().containsAll(Arrays.asList("entryperiod", "material", "materialnumber", "materialname",
                "materialmodelnum", "materialbaseunit")));
        // Together the two modes hide all six columns: onlymaterialtype hides the material columns
        // and sumbyperiod hides entryperiod (CAO-14 shows each mode alone).
        form.set("onlymaterialtype", true);
        form.set("sumbyperiod", true);
        List<String> keys = form.search().getKeys();
        for (String key : Arrays.asList("entryperiod", "material", "materialnumber", "materialname", "materialmodelnum", "materialbaseunit")) {
            assertFalse(keys.contains(key), key);
        }
    }

    @Test
    void cam17_searchWritesTheOperationLog() {
        search();
        assertTrue(shown().contains("log: 查询 | 查询成功 | sca_costanalyzebymorgrpt"));
    }

    @Test
    void cam18_defaultSearchComparesProductDetailPeriodAndGrandTotalRows() {
        search();
        // Each entry reads period/product/level, plus a tree path below level 0. A 0 in the period
        // or product place marks a period total or the grand total.
        assertEquals(Arrays.asList("202401/4801/0", "202401/4801/1/4801@0@4931", "202401/4801/1/4801@4811",
                "202401/4801/2/4801@4811@0@4931", "202401/4801/2/4801@4811@4821", "202401/4801/1/4801@4822",
                "202401/4802/0", "202401/4802/1/4802@0@4931", "202401/4802/1/4802@4821", "202401/0/合计",
                "202402/4801/0", "202402/4801/1/4801@0@4931", "202402/4801/1/4801@4811", "202402/4801/2/4801@4811@0@4931",
                "202402/4801/2/4801@4811@4821", "202402/4801/1/4801@4822", "202402/4802/0", "202402/4802/1/4802@0@4931",
                "202402/4802/1/4802@4821", "202402/0/合计", "0/0/合计"), layout());
        // production org 300 only: the bill of the org's own workshop (100) is left out
        assertEquals(Arrays.asList("100", "5000", "50", "80", "4160", "52"),
                cells(row(202401, 4801, ""), "cursumqty", "cursumamt", "curunitamt", "cursumqty1", "cursumamt1", "curunitamt1"));
        // cursumqty 250.5 is curqty 2.505 times the 100 product heads; the compare side uses 2.625
        // per head at 22.
        assertEquals(Arrays.asList("2.505", "250.5", "20", "2.625", "22"),
                cells(row(202401, 4801, "4801@4811@4821"), "curqty", "cursumqty", "curunitamt", "curqty1", "curunitamt1"));
        // A period total has istop 1 and the grand total has istop 2.
        assertEquals(Arrays.asList("130", "52", "140", "73", "1"),
                cells(row(202402, 0, ""), "cursumqty", "curunitamt", "cursumqty1", "curunitamt1", "istop"));
        // The grand total's unit amounts, 122 and 125, are read from the same summed rows as the
        // quantities.
        assertEquals(Arrays.asList("122", "125", "2"), cells(row(0, 0, ""), "curunitamt", "curunitamt1", "istop"));
        // At level 1 no level-2 rows come back.
        form.set("displaylevel", 1);
        form.search();
        assertTrue(rows().stream().noneMatch(r -> "2".equals(r.get("level"))));
        // A book without standard cost sets notQuery and the search returns no rows.
        form.set("costaccount", 1002L);
        form.set("prodorg", 300L);
        form.set("compareprodorg", 300L);
        assertEquals(0, form.search().getRows().size());
    }

    @Test
    void cam19_optionModesShowTotalsOnlyMaterialTypesOrMergedPeriods() {
        search();
        // The sum-row mode keeps only product heads and totals, which makes seven rows.
        form.set("onlysumrow", true);
        form.search();
        assertEquals(Arrays.asList("202401/4801/0", "202401/4802/0", "202401/0/合计", "202402/4801/0", "202402/4802/0",
                "202402/0/合计", "0/0/合计"), layout());
        form.set("onlysumrow", false);
        // Level 0 returns the same seven rows as the sum-row mode.
        form.set("displaylevel", 0);
        form.search();
        assertEquals(7, rows().size());
        form.set("displaylevel", 2);
        form.set("sumbyperiod", true);
        form.search();
        // 51.0909090909 is the merged amount 11240 divided by 220 heads, rounded to ten places.
        assertEquals(Arrays.asList("1", "220", "51.0909090909", "180", "51.4444444444"),
                cells(row(0, 4801, ""), "curqty", "cursumqty", "curunitamt", "cursumqty1", "curunitamt1"));
        // the grand total adds the merged product rows, H-001 (no cost, dropped later) included
        assertEquals(Arrays.asList("280", "71.0909090909", "220", "73.4444444444", "2"),
                cells(row(0, 0, ""), "cursumqty", "curunitamt", "cursumqty1", "curunitamt1", "istop"));
        form.set("sumbyperiod", false);
        form.set("materialgrpstd", 4701L);
        form.search();
        // With standard 4701 each detail row carries its material type: 4811 is 4723, 4821 is 4721
        // and 4822 is 4722.
        assertEquals(Arrays.asList("4723", "4721", "4722"), Arrays.asList(cell(row(202401, 4801, "4801@4811"), "entrymaterialtype"),
                cell(row(202401, 4801, "4801@4811@4821"), "entrymaterialtype"), cell(row(202401, 4801, "4801@4822"), "entrymaterialtype")));
        form.set("onlymaterialtype", true);
        form.search();
        // The material type mode rebuilds the paths from types with material 0. For example,
        // 4801@4811@4821 becomes 0@4723@4721.
        assertEquals(Arrays.asList("202401/4801/0", "202401/4801/1/0@4722", "202401/4801/1/0@4723", "202401/4801/2/0@4723@4721",
                "202401/4802/0", "202401/4802/1/0@4721", "202401/0/合计"), layout().subList(0, 7));
        // The merged type row keeps the material row's 2.505, padded to ten places.
        assertEquals(Arrays.asList("0", "2.5050000000", "2000"), cells(row(202401, 4801, "0@4723@4721"), "material", "curqty", "cursumamt"));
    }

    @Test
    void cam20_differencesAreRatedAgainstTheMainProductAndEmptyRowsAreDropped() {
        search();
        // unitamtdif -2 against the row's own unit cost of 30 gives -6.67%. 30 against the main
        // product's 50 gives the 60% ratio, and -2 against 50 gives the -4% effect.
        assertEquals(Arrays.asList("", "-2.0000000000", "-6.67%", "60.00%", "-4.00%"), cells(row(202401, 4801, "4801@4811"),
                "qtydif", "unitamtdif", "unitamtdifrate", "unitamtdifratio", "affectdif"));
        // qtydif is 2.505 minus the compare 2.625. The rate is (20 - 22) / 20, and the ratio is 20
        // / 50.
        assertEquals(Arrays.asList("2.505", "-0.120", "-10.00%", "40.00%"),
                cells(row(202401, 4801, "4801@4811@4821"), "curqty", "qtydif", "unitamtdifrate", "unitamtdifratio"));
        // only the compare side has P-002 in 2024-02: rate 100%, ratio 0
        assertEquals(Arrays.asList("", "1", "-1", "100.00%", "0.00%", "0.00%"), cells(row(202402, 4802, ""),
                "curqty", "curqty1", "qtydif", "unitamtdifrate", "unitamtdifratio", "affectdif"));
        // H-001 has no cost on either side and the zero line of M-009 is all zeros: both dropped
        assertTrue(rows().stream().noneMatch(r -> DynamicObject.toLong(r.get("productnum")) == 4811L
                || "4801@4823".equals(r.get("treepath"))));
        // Every row carries the 29 query columns.
        assertEquals(29, queryColumns(rows().get(0)).size());
    }
}
