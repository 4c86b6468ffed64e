/*
 * Drives the production execution cost analysis report form through scripted scenarios, one test
 * per job PEA-1 to PEA-16. Runner opens a FormSession from a JSON scenario under the example
 * folder. The test then sets fields, opens F7 pickers, clicks, searches and follows hyperlinks,
 * and checks model values, control visibility and shown forms. Journal gathers the tips, errors
 * and log lines the form emits, and tests drain it to compare them. Helpers turn model values, F7
 * rows and the last shown list into plain strings or id lists, so assertions compare simple
 * values.
 */
package kd.macc.sca.report.anal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormSession;
import kd.bos.stub.Journal;
import kd.bos.stub.Runner;

/** Jobs PEA-1..16 of the production execution cost analysis form (apps sca and aca). */
class ProExecutionCostAnalRptPluginTest {

    /**
     * The session under test; open() replaces it, so a test that reopens midway works only on the
     * new scenario from then on.
     */
    private FormSession form;

    @BeforeEach
    void openForm() throws IOException {
        // The default scenario runs as app sca (pea14 reads appNum "sca") and does not search on
        // open; the _aca scenario hides qbizstatus, narrows the org and book lists, fills the
        // filter and searches at once.
        open("proexecostanal.json");
    }

    private FormSession open(String scenario) throws IOException {
        form = Runner.open(Paths.get("example", scenario));
        // Discards the messages raised while opening, so later drain() calls list only what the
        // test's own steps produced.
        Journal.drain();
        return form;
    }

    private String value(String key) {
        // Compares through Runner.format, so assertions use text such as "null", "[]", "true" or
        // an id list like "[9221]".
        return Runner.format(form.getModel().getValue(key));
    }

    private static List<Long> ids(List<DynamicObject> rows) {
        List<Long> ids = new ArrayList<>();
        // Keeps the order of the rows, so the expected id lists below must match the order the F7
        // or query returns.
        rows.forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    private List<Long> f7(String key) {
        return ids(form.f7(key).getRows());
    }

    private List<Long> listed() {
        // Valid only right after an action that showed a list form. It runs that list's own
        // QFilters again against its form id, which gives the ids the picker would offer.
        ListShowParameter list = (ListShowParameter) form.getView().getLastShown();
        return ids(QueryServiceHelper.query(list.getFormId(), "id",
                list.getListFilterParameter().getQFilters().toArray(new QFilter[0])));
    }

    private static String day(Object date) {
        // Cuts the value to its calendar day, so the time of day of a defaulted date does not
        // matter; a value that is not a Date fails the cast.
        return new SimpleDateFormat("yyyy-MM-dd").format((Date) date);
    }

    private ProExecutionCostAnalParam param() {
        // The search hands its parameter on in the custom-param map, keyed by the class's full
        // name; this gives null if that entry was never put.
        return (ProExecutionCostAnalParam) form.getQueryParam().getCustomParam().get(ProExecutionCostAnalParam.class.getName());
    }

    private void searchRange() {
        // Sets a range of January to February 2024. pea14 shows the end date reaching the
        // parameter as 2024-03-01, and pea15 shows it giving period 202402.
        form.set("startdate", "2024-01-01");
        form.set("enddate", "2024-02-29");
        form.set("showstandardcost", true);
    }

    @Test
    void pea1_registersClickF7AndHyperlinkListeners() {
        // Takes the first registered plugin as the report plugin whose listeners are checked.
        Object plugin = form.getPlugins().get(0);
        assertTrue(((ComboEdit) form.getView().getControl("srcbilltype")).getClickListeners().contains(plugin));
        assertTrue(((TextEdit) form.getView().getControl("probillno")).getClickListeners().contains(plugin));
        for (String key : Arrays.asList("org", "manuorg", "costaccount", "qcostcenter")) {
            assertTrue(((BasedataEdit) form.getView().getControl(key)).getBeforeF7SelectListeners().contains(plugin), key);
        }
        for (String key : Arrays.asList("mulmaterial", "mulconfiguredcode")) {
            assertTrue(((MulBasedataEdit) form.getView().getControl(key)).getBeforeF7SelectListeners().contains(plugin), key);
        }
        assertTrue(((ReportList) form.getView().getControl("reportlistap")).getHyperClickListeners().contains(plugin));
    }

    @Test
    void pea2_openDefaultsOrgBookCurrencyDatesKeysAndVisibility() throws IOException {
        assertEquals(Arrays.asList("ORG-A", "BK-A1", "CNY"), Arrays.asList(value("org"), value("costaccount"), value("currency")));
        String today = day(new Date());
        assertEquals(Arrays.asList(today, today), Arrays.asList(day(form.getModel().getValue("startdate")),
                day(form.getModel().getValue("enddate"))));
        // Uses containsAll, so the key-column list may hold more columns than these five.
        assertTrue(Arrays.asList(value("showkeycols").split(",")).containsAll(
                Arrays.asList("product", "costobject", "srcbillnumber", "srcbillrow", "producttype")));
        assertFalse(form.getView().isVisible("manuorg"));
        assertTrue(form.getView().isVisible("showprocess"));
        assertTrue(form.getView().isVisible("qbizstatus"));
        // Only the _aca scenario hides the business-status filter.
        open("proexecostanal_aca.json");
        assertFalse(form.getView().isVisible("qbizstatus"));
    }

    @Test
    void pea3_paramJsonFillsTheFilterAndSearchesAtOnce() throws IOException {
        open("proexecostanal_aca.json");
        // A search count of 1 right after opening shows that the scenario parameters started a
        // search without any click.
        assertEquals(1, form.getSearchCount());
        assertEquals(Arrays.asList("ORG-A", "BK-A1", "CNY", "2024-01-01", "2024-02-29", "ALL", "true", "true", "false", "false"),
                Arrays.asList(value("org"), value("costaccount"), value("currency"), value("startdate"), value("enddate"),
                        value("qbizstatus"), value("showstandardcost"), value("showplancost"), value("showsum"), value("showbulk")));
        assertEquals(12, form.getLastResult().getRows().size());
    }

    @Test
    void pea4_commonFilterDropsProductAndObjectColumns() {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> c : ((FilterGrid) form.getView().getControl("commonfs")).getFilterColumns()) {
            names.add((String) c.get("fieldName"));
        }
        // The expected order matters: the common filter must list exactly these four columns,
        // without the product and cost-object columns.
        assertEquals(Arrays.asList("product.number", "srcbillnumber", "bizstatus", "costcenter.number"), names);
    }

    @Test
    void pea5_orgChangeResetsTheFilterAndTakesTheOrgsBook() {
        form.set("qcostcenter", 601L);
        form.set("mulmaterial", new Object[] {9211L});
        form.set("showstandardcost", true);
        form.set("showplancost", false);
        form.set("startdate", "2024-01-01");
        // Example: switching to org 200 takes its book BK-B1 with CNY. It clears the cost center,
        // the materials and the production org, puts the cost switches back to standard false and
        // plan true, and resets the start date to today.
        form.set("org", 200L);
        assertEquals(Arrays.asList("BK-B1", "CNY", "null", "[]", "false", "true", "null"),
                Arrays.asList(value("costaccount"), value("currency"), value("qcostcenter"), value("mulmaterial"),
                        value("showstandardcost"), value("showplancost"), value("manuorg")));
        assertEquals(day(new Date()), day(form.getModel().getValue("startdate")));
        // The production-org field shows for org 200 and hides again for org 100.
        assertTrue(form.getView().isVisible("manuorg"));
        form.set("org", 100L);
        assertFalse(form.getView().isVisible("manuorg"));
    }

    @Test
    void pea6_bookChangeSetsCurrencyAndTheProcessSwitch() {
        form.set("showprocess", true);
        // Book 1002 turns the process switch off and hides it. Book 1001 shows the switch again,
        // and clearing the book clears the currency.
        form.set("costaccount", 1002L);
        assertEquals("CNY", value("currency"));
        assertEquals("false", value("showprocess"));
        assertFalse(form.getView().isVisible("showprocess"));
        form.set("costaccount", 1001L);
        assertTrue(form.getView().isVisible("showprocess"));
        form.set("costaccount", null);
        assertEquals("null", value("currency"));
    }

    @Test
    void pea7_billNumbersAddTheirMaterialsCodesAndTrackNumbers() {
        form.set("mulmaterial", new Object[] {9212L});
        // Example: bill numbers MO-101 and MO-102 add materials 9201 to 9203 to the 9212 already
        // chosen, and set configured code 9221 and track number 9231.
        form.set("probillno", "MO-101;MO-102");
        assertEquals(Arrays.asList(9201L, 9202L, 9203L, 9212L), sorted(value("mulmaterial")));
        assertEquals("[9221]", value("mulconfiguredcode"));
        assertEquals("[9231]", value("multracknumber"));
        form.set("srcbilltype", "WPB");
        // Changing the source bill type clears the bill numbers typed for the earlier type.
        assertEquals("null", value("probillno"));
    }

    private static List<Long> sorted(String idList) {
        List<Long> ids = new ArrayList<>();
        // Strips brackets and spaces from text like "[9201, 9212]" and sorts the result, so the
        // order inside the value does not matter.
        for (String s : idList.replaceAll("[\\[\\] ]", "").split(",")) {
            ids.add(Long.valueOf(s));
        }
        ids.sort(null);
        return ids;
    }

    @Test
    void pea8_keyColumnsAreForcedAndSumExcludesProcess() {
        // Removing the required key columns puts them back: "producttype," ends up with all five,
        // and the trailing comma is kept.
        form.set("showkeycols", "producttype,");
        assertEquals(Arrays.asList("costobject", "product", "producttype", "srcbillnumber", "srcbillrow"),
                sortedWords(value("showkeycols")));
        assertTrue(value("showkeycols").endsWith(","));
        form.set("showprocess", true);
        // Sum and process exclude each other. Turning sum on clears process, and turning process
        // on again clears sum.
        form.set("showsum", true);
        assertEquals("false", value("showprocess"));
        form.set("showprocess", true);
        assertEquals("false", value("showsum"));
    }

    private static List<String> sortedWords(String list) {
        // String.split drops trailing empty strings, so the trailing comma adds no empty word.
        List<String> words = new ArrayList<>(Arrays.asList(list.split(",")));
        words.sort(null);
        return words;
    }

    @Test
    void pea9_orgBookAndProductionOrgListsAreNarrowed() throws IOException {
        assertEquals(Arrays.asList(100L, 200L), f7("org"));
        assertEquals(Arrays.asList(1001L, 1002L), f7("costaccount"));
        assertEquals(Arrays.asList(100L, 300L), f7("manuorg"));
        form.set("org", null);
        // With no accounting org, both the production-org and the book F7 are cancelled, each with
        // the same tip.
        assertTrue(form.f7("manuorg").isCancelled());
        assertTrue(form.f7("costaccount").isCancelled());
        assertEquals(Arrays.asList("tip: 请先选择核算组织。", "tip: 请先选择核算组织。"), Journal.drain());
        open("proexecostanal_aca.json");
        // The _aca scenario narrows the org list to 100 and the book list to 1001.
        assertEquals(Arrays.asList(100L), f7("org"));
        assertEquals(Arrays.asList(1001L), f7("costaccount"));
    }

    @Test
    void pea10_costCenterListFollowsBookAndFactoryRules() {
        assertEquals(Arrays.asList(601L), f7("qcostcenter"));
        // Book 3001 widens the cost centers from 601 to 601 and 603.
        form.set("costaccount", 3001L);
        assertEquals(Arrays.asList(601L, 603L), f7("qcostcenter"));
        form.set("costaccount", null);
        assertTrue(form.f7("qcostcenter").isCancelled());
        // For org 200 the cost-center F7 is cancelled until a production org is chosen; production
        // org 300 then gives only 603.
        form.set("org", 200L);
        assertTrue(form.f7("qcostcenter").isCancelled());
        form.set("manuorg", 300L);
        assertEquals(Arrays.asList(603L), f7("qcostcenter"));
        form.set("org", null);
        assertTrue(form.f7("qcostcenter").isCancelled());
        // The three tips come in the order of the three cancelled F7s above: no book, then no
        // production org, then no accounting org.
        assertEquals(Arrays.asList("tip: 请先选择成本账簿。", "tip: 请先选择生产组织。", "tip: 请先选择核算组织。"), Journal.drain());
    }

    @Test
    void pea11_materialAndConfiguredCodeListsFollowTheOrgAndMaterials() {
        assertEquals(Arrays.asList(9201L, 9202L, 9203L, 9211L, 9212L), f7("mulmaterial"));
        assertEquals(Arrays.asList(9221L, 9222L), f7("mulconfiguredcode"));
        form.set("mulmaterial", new Object[] {9211L});
        // Choosing material 9211 leaves only its configured code 9222.
        assertEquals(Arrays.asList(9222L), f7("mulconfiguredcode"));
        form.set("org", null);
        assertTrue(form.f7("mulmaterial").isCancelled());
        assertEquals(Arrays.asList("tip: 请先选择核算组织。"), Journal.drain());
    }

    @Test
    void pea12_billPickerListsTheOrgsOrdersAndWritesTheNumbersBack() {
        form.click("probillno");
        // Clicking the bill-number field opens the pom_mftorder list.
        assertEquals("pom_mftorder", form.getView().getLastShown().getFormId());
        assertEquals(Arrays.asList(7001L, 7002L, 9401L, 9402L, 9403L), listed());
        // Picking two orders writes their numbers back joined by ";".
        form.pick(9401L, 9402L);
        assertEquals("MO-101;MO-102", value("probillno"));
        form.set("srcbilltype", "WPB");
        form.click("probillno");
        // Type WPB lists only order 9404. Type PB with cost center 602 lists nothing.
        assertEquals(Arrays.asList(9404L), listed());
        form.set("srcbilltype", "PB");
        form.set("qcostcenter", 602L);
        form.click("probillno");
        assertEquals(Arrays.asList(), listed());
        form.set("srcbilltype", null);
        form.click("probillno");
        form.set("org", null);
        form.click("probillno");
        List<String> tips = Journal.drain();
        // Only the last two tips are checked: a missing bill type, then a missing org. Earlier
        // clicks may have added their own messages.
        assertEquals(Arrays.asList("tip: 请选择工单类型。", "tip: 请先选择核算组织。"), tips.subList(tips.size() - 2, tips.size()));
    }

    @Test
    void pea13_exportNeedsTheExportPermission() throws IOException {
        // In the default scenario the operation returns false. In the _aca scenario it returns
        // true and the journal holds the missing-export-permission error.
        assertFalse(form.operation("exportexcel"));
        open("proexecostanal_aca.json");
        assertTrue(form.operation("exportexcel"));
        assertEquals(Arrays.asList("error: 无“生产执行成本分析表”的“导出”权限，请联系管理员。"), Journal.drain());
    }

    @Test
    void pea14_verifyQueryChecksMustInputAndHandsTheParamOn() {
        form.set("currency", null);
        // Clearing the currency makes the search be refused with the must-input message; switching
        // to org 200 still leaves it refused.
        assertEquals("有必填内容未填写。", form.search().getRefused());
        form.set("org", 200L);
        assertEquals("有必填内容未填写。", form.search().getRefused());
        form.set("org", 100L);
        searchRange();
        form.set("probillno", "MO-101;MO-102");
        form.set("qbizstatus", "A");
        assertNull(form.search().getRefused());
        ProExecutionCostAnalParam p = param();
        // After a valid search, the parameter carries org 100, book 1001, currency id 1 and an
        // amount precision of 2.
        assertEquals(Arrays.asList(100L, 1001L, 1L, 2), Arrays.asList(p.getOrgId(), p.getCostAccountId(), p.getCurrencyId(),
                p.getAmtPrecision()));
        // The end date is handed on as the following day: 2024-02-29 becomes 2024-03-01.
        assertEquals(Arrays.asList("2024-01-01", "2024-03-01"), Arrays.asList(day(p.getStartDate()), day(p.getEndDate())));
        assertEquals(Arrays.asList("MO-101", "MO-102"), p.getProBillNumbers());
        // Configured code 9221 was filled in from the bill numbers, as in pea7.
        assertEquals(Arrays.asList(9221L), p.getConfiguredCodeIds());
        assertEquals(Arrays.asList("A", "sca", null), Arrays.asList(p.getBizStatus(), p.getAppNum(), p.getManuOrgId()));
        form.set("mulconfiguredcode", null);
        form.set("multracknumber", null);
        form.set("qbizstatus", "ALL");
        form.search();
        // Cleared configured-code and track-number filters are passed as [0] rather than an empty
        // list, and status ALL is passed as null.
        assertEquals(Arrays.asList(0L), param().getConfiguredCodeIds());
        assertEquals(Arrays.asList(0L), param().getTrackNumberIds());
        assertNull(param().getBizStatus());
    }

    @Test
    void pea15_billNumberLinkOpensTheWipAmountReport() {
        searchRange();
        form.search();
        // The bill-number link on the first result row opens sca_wipaccumamtrpt in a new main tab,
        // with rights granted. Its filter carries the org, book, currency, bustype ALL, the period
        // of the end date and the row's bill number.
        form.hyperlink("srcbillnumber", 0);
        ReportShowParameter shown = (ReportShowParameter) form.getView().getLastShown();
        assertEquals("sca_wipaccumamtrpt", shown.getFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertTrue(shown.isHasRight());
        List<String> items = new ArrayList<>();
        for (FilterItemInfo item : shown.getReportQueryParam().getFilter().getFilterItems().values()) {
            items.add(item.getPropName() + item.getCompareType() + item.getValue());
        }
        assertEquals(Arrays.asList("org=100", "costaccount=1001", "currency=1", "bustype=ALL", "period=202402",
                "probillno=MO-101"), items);
        form.hyperlink("costobjectnumber", 0);
        FormShowParameter other = form.getView().getLastShown();
        // Following the cost-object link leaves a shown form whose id is empty.
        assertEquals("", other.getFormId());
    }

    @Test
    void pea16_searchWritesTheQueryLog() {
        searchRange();
        form.search();
        // Each search writes a query log line with the operation, its result and the report's form
        // id.
        assertTrue(Journal.drain().contains("log: 查询 | 查询成功 | sca_proexecostanalrpt"));
    }
}
