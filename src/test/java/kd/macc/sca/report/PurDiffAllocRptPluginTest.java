/*
 * Drives the purchase difference allocation report plugin through a scripted FormSession built
 * from the purdiffalloc.json scenario. Before each test the form is opened fresh. A test then sets
 * filter fields with form.set and checks lookup (F7) lists, field values, visibility, tips drained
 * from the journal, the PurDiffAllocParam the plugin hands on, or the rows and columns a search
 * returns. Helpers search over 202401–202402, flatten result rows into comparable strings, and
 * read the parameter from the query's custom params. Tests that check messages call shown() first,
 * so lines written before that point are discarded.
 */
package kd.macc.sca.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.stub.FormSession;
import kd.macc.sca.report.restore.PurDiffAllocRptPlugin;
import kd.macc.sca.report.restore.model.PurDiffAllocParam;

/**
 * Jobs PDA-1..20 and HLP-5 of the purchase difference allocation flow report (sca_purdiffallocrpt),
 * on the example scenario's data: org ORG-A, book BK-A1, periods 2024-01 and 2024-02, cost objects
 * CO-101 (product 951, centre 601) and CO-102 (product 952, centre 602).
 */
class PurDiffAllocRptPluginTest extends ReportTestBase {

    /**
     * Id of a material standard group in the scenario data: the materialgrpstd lookup lists it
     * first, and pda13 expects it back unchanged in the parameter.
     */
    private static final long SYS_STD = 730148448254487552L;

    @BeforeEach
    void openForm() throws IOException {
        // Reopening before each test resets every field to the scenario defaults that pda3 checks:
        // org 100, book 1001, CNY, period 2024-02.
        open("purdiffalloc.json");
    }

    private PurDiffAllocRptPlugin plugin() {
        // The report plugin is the form's first plugin; tests call its public methods on this
        // instance and check that it is registered as the F7 listener.
        return (PurDiffAllocRptPlugin) form.getPlugins().get(0);
    }

    /** Searches over both periods with these keys and difference types. */
    private FormSession.SearchResult search(String keys, String diffTypes) {
        // Both period bounds are set, so the range is 202401–202402 whatever the defaults are.
        form.set("startperiod", 202401L);
        form.set("endperiod", 202402L);
        form.set("showkeycols", keys);
        form.set("difftypes", diffTypes);
        return form.search();
    }

    /** Each row as "datatype key1 key2 ... : col=value ..." for the keys and value columns given. */
    private static List<String> rows(FormSession.SearchResult r, List<String> keys, String... cols) {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : r.getRows()) {
            // The row's datatype comes first, then the key values and the col=value pairs; a
            // detail row reads like "6 202401 601 5101 901 : currorddiff=200".
            StringBuilder sb = new StringBuilder(String.valueOf(row.get("datatype")));
            keys.forEach(k -> sb.append(' ').append(row.get(k)));
            sb.append(" :");
            for (String c : cols) {
                Object v = row.get(c);
                // BigDecimals are stripped of trailing zeros and printed plain, so 120.00 compares
                // as "120" and 0.00 as "0"; other values, null included, print through
                // String.valueOf.
                sb.append(' ').append(c).append('=').append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
            }
            out.add(sb.toString());
        }
        return out;
    }

    private PurDiffAllocParam param() {
        // The parameter sits in the query's custom params under the class's fully qualified name;
        // tests read it only after a search.
        return (PurDiffAllocParam) form.getQueryParam().getCustomParam().get(PurDiffAllocParam.class.getName());
    }

    @Test
    void pda1_registersTheF7ListenerOnTheLookupFields() {
        for (String key : Arrays.asList("org", "costaccount", "fcostcenter", "fcostobject", "startperiod", "endperiod",
                "materials", "materialgrpstd", "mulmaterialgroup")) {
            // The check is that this plugin instance is among each field's before-F7 listeners;
            // the key is the failure message, so a failing field is named.
            assertTrue(((BasedataEdit) form.getView().getControl(key)).getBeforeF7SelectListeners().contains(plugin()), key);
        }
    }

    @Test
    void pda2_filterGridKeepsOnlyTheNonDetailColumns() {
        List<Object> names = new ArrayList<>();
        ((FilterGrid) form.getView().getControl("commonfs")).getFilterColumns().forEach(c -> names.add(c.get("fieldName")));
        // The order of the list is part of the check, because assertEquals compares lists element
        // by element.
        assertEquals(Arrays.asList("costobject.number", "product.number", "material.number", "material.name"), names);
    }

    @Test
    void pda3_openDefaultsLoginOrgBookCurrencyPeriodsAndColumnSettings() {
        // value() prints basedata by number and mulbasedata as an id list, so org and book show as
        // "[100]" and "[1001]" while currency shows as "CNY".
        assertEquals(Arrays.asList("[100]", "[1001]", "CNY", "2024-02", "2024-02"), Arrays.asList(value("org"),
                value("costaccount"), value("currency"), value("startperiod"), value("endperiod")));
        assertEquals(Arrays.asList(true, true, false, true), Arrays.asList(form.getView().isVisible("fcostobject"),
                form.getView().isVisible("fbizstatus"), form.getView().isVisible("fproduct"), form.getView().isEnabled("materials")));
        // Column settings are stored as comma-terminated lists, so the trailing comma matches the
        // whole key and not a prefix of a longer one.
        assertTrue(form.getModel().getDataEntity().getString("showqtycols").contains("startinvoicediff,"));
        // opened with a query: only the column rules run, no default org
        form.set("org", new Object[0]);
        form.set("showkeycols", "costcenter,");
        form.getView().getFormShowParameter().setQueryParam(new ReportQueryParam());
        // Written straight into the data entity instead of through form.set, so
        // afterBindData(null) alone has to turn "unit," into a list that contains material.
        form.getModel().getDataEntity().set("showkeycols", "unit,");
        plugin().afterBindData(null);
        // Org stays empty ("[]") because with a query only the column rules run; materials stays
        // enabled because the keys then include material.
        assertEquals(Arrays.asList("[]", true), Arrays.asList(value("org"), form.getView().isEnabled("materials")));
        assertTrue(value("showkeycols").contains("material,"));
    }

    @Test
    void pda4_orgAndBookListsFollowPermissionsAndItemizedReduction() {
        // Org 100 and 200 are listed and books 1001, 1003 and 1004 are offered; book 1002 exists
        // for org 100 (see pda20) but is not among them.
        assertEquals(Arrays.asList(100L, 200L), ids(form.f7("org").getRows()));
        assertEquals(Arrays.asList(1001L, 1003L, 1004L), ids(form.f7("costaccount").getRows()));
        form.set("org", new Object[] {200L});
        assertEquals(Arrays.asList(2001L), ids(form.f7("costaccount").getRows()));
        form.set("org", new Object[0]);
        // Drains the earlier journal lines, so the assertion below sees only the tip from the
        // cancelled book lookup.
        shown();
        assertTrue(form.f7("costaccount").isCancelled());
        assertEquals(Arrays.asList("tip: 请先选择核算组织。"), shown());
    }

    @Test
    void pda5_periodListsOfTheBooksPeriodTypeFromTheStartPeriod() {
        assertEquals(Arrays.asList(202401L, 202402L, 202403L), ids(form.f7("startperiod").getRows()));
        assertEquals(Arrays.asList(202401L, 202402L, 202403L), ids(form.f7("endperiod").getRows()));
        form.set("costaccount", new Object[] {1004L});
        // Book 1004 has a different period type, so its end-period list has only 202451.
        assertEquals(Arrays.asList(202451L), ids(form.f7("endperiod").getRows()));
        form.set("costaccount", new Object[] {1001L, 1004L});
        // Books 1001 and 1004 mix period types, so the start lookup is cancelled; with no book the
        // end lookup is cancelled too, giving two tips in that order.
        shown();
        assertTrue(form.f7("startperiod").isCancelled());
        form.set("costaccount", new Object[0]);
        assertTrue(form.f7("endperiod").isCancelled());
        assertEquals(Arrays.asList("tip: 成本账簿期间类型不一致，请选择相同期间类型的成本账簿。", "tip: 请先选择成本账簿。"), shown());
    }

    @Test
    void pda6_materialStandardGroupAndMaterialLists() {
        assertEquals(Arrays.asList(SYS_STD, 910L), ids(form.f7("materialgrpstd").getRows()));
        assertEquals(Arrays.asList(811L, 812L, 813L), ids(form.f7("mulmaterialgroup").getRows()));
        assertEquals(Arrays.asList(901L, 902L, 903L, 951L, 952L), ids(form.f7("materials").getRows()));
        form.set("mulmaterialgroup", new Object[] {812L});
        assertEquals(Arrays.asList(901L), ids(form.f7("materials").getRows()));
        // Switching to standard group 910 changes the group list to 821 and 822 and narrows
        // materials to 901, 902 and 951.
        form.set("materialgrpstd", 910L);
        assertEquals(Arrays.asList(821L, 822L), ids(form.f7("mulmaterialgroup").getRows()));
        assertEquals(Arrays.asList(901L, 902L, 951L), ids(form.f7("materials").getRows()));
        form.set("materialgrpstd", null);
        // With no standard group, both the materials and the group lookups are cancelled with the
        // same tip; with no org, the group lookup is cancelled with another.
        shown();
        assertTrue(form.f7("materials").isCancelled());
        assertTrue(form.f7("mulmaterialgroup").isCancelled());
        form.set("materialgrpstd", 910L);
        form.set("org", new Object[0]);
        assertTrue(form.f7("mulmaterialgroup").isCancelled());
        assertEquals(Arrays.asList("tip: 请先选择物料分类标准。", "tip: 请先选择物料分类标准。", "tip: 请选择核算组织。"), shown());
    }

    @Test
    void pda7_costCenterAndCostObjectLists() {
        assertEquals(Arrays.asList(601L, 603L), ids(form.f7("fcostcenter").getRows()));
        assertEquals(Arrays.asList(5001L, 5002L, 5101L, 5102L), ids(form.f7("fcostobject").getRows()));
        form.set("fcostcenter", new Object[] {601L});
        form.set("fbizstatus", "A");
        // Cost centre 601 and status "A" together narrow the cost objects to 5101 alone.
        assertEquals(Arrays.asList(5101L), ids(form.f7("fcostobject").getRows()));
        form.set("costaccount", new Object[0]);
        shown();
        assertTrue(form.f7("fcostobject").isCancelled());
        form.set("org", new Object[0]);
        assertTrue(form.f7("fcostcenter").isCancelled());
        assertEquals(Arrays.asList("tip: 请先选择成本账簿。", "tip: 请先确认核算组织后再选择。"), shown());
    }

    @Test
    void pda8_orgChangeClearsAndTakesTheMainItemizedBook() {
        form.set("fcostcenter", new Object[] {601L});
        form.set("fcostobject", new Object[] {5101L});
        // Org 500 clears the book, the currency, the period and both cost filters.
        form.set("org", new Object[] {500L});
        assertEquals(Arrays.asList("[]", "null", "null", "[]", "[]"), Arrays.asList(value("costaccount"),
                value("currency"), value("startperiod"), value("fcostcenter"), value("fcostobject")));
        // Back on org 100, its main book 1001 (the one getCostAccount marks ismainaccount in
        // pda20) is taken with its currency and period.
        form.set("org", new Object[] {100L});
        assertEquals(Arrays.asList("[1001]", "CNY", "2024-02"), Arrays.asList(value("costaccount"), value("currency"),
                value("endperiod")));
    }

    @Test
    void pda9_bookChangeSetsCurrencyAndPeriodsOrRefusesMixedBooks() {
        form.set("costaccount", new Object[] {1003L});
        assertEquals(Arrays.asList("USD", "2024-02", "2024-02"), Arrays.asList(value("currency"), value("startperiod"),
                value("endperiod")));
        shown();
        // Books 1001 (CNY) and 1003 (USD) differ in currency, so the book list, the currency and
        // the start period are all cleared.
        form.set("costaccount", new Object[] {1001L, 1003L});
        assertEquals(Arrays.asList("[]", "null", "null"), Arrays.asList(value("costaccount"), value("currency"),
                value("startperiod")));
        // Books 1001 and 1004 share CNY but not the period type, so the books and the currency
        // stay while the end period is cleared.
        form.set("costaccount", new Object[] {1001L, 1004L});
        assertEquals(Arrays.asList("[1001, 1004]", "CNY", "null"), Arrays.asList(value("costaccount"), value("currency"),
                value("endperiod")));
        assertEquals(Arrays.asList("tip: 成本账簿币别不一致，请选择相同币别的成本账簿。",
                "tip: 成本账簿期间类型不一致，请选择相同期间类型的成本账簿。"), shown());
    }

    @Test
    void pda10_summaryKeysSetTheFilterFieldsAndAddMaterial() {
        form.set("fcostobject", new Object[] {5101L});
        // Keys without a cost object get material added, hide the cost object and status fields,
        // show fproduct and clear the chosen cost object.
        form.set("showkeycols", "product,unit,");
        assertEquals(new HashSet<>(Arrays.asList("product", "unit", "material")),
                new HashSet<>(Arrays.asList(value("showkeycols").split(","))));
        assertEquals(Arrays.asList(false, false, true, "[]"), Arrays.asList(form.getView().isVisible("fcostobject"),
                form.getView().isVisible("fbizstatus"), form.getView().isVisible("fproduct"), value("fcostobject")));
        form.set("fproduct", new Object[] {951L});
        form.set("materials", new Object[] {901L});
        // Keys with a cost object and without material disable materials, clear fproduct and
        // materials, and leave the keys exactly as given.
        form.set("showkeycols", "costcenter,costobject,");
        assertEquals(Arrays.asList(false, true, "[]", "[]", "costcenter,costobject,"), Arrays.asList(
                form.getView().isEnabled("materials"), form.getView().isVisible("fcostobject"), value("fproduct"),
                value("materials"), value("showkeycols")));
    }

    @Test
    void pda11_quantityColumnsFollowTheDifferenceTypes() {
        form.set("difftypes", "K,Y,");
        // String.split drops the trailing empty string after the last comma, so the list holds
        // only real column names.
        List<String> cols = Arrays.asList(value("showqtycols").split(","));
        assertTrue(cols.containsAll(Arrays.asList("startfeediff", "currfeediff", "compfeediff", "endfeediff",
                "totalfeediff", "totalreservediffy", "startqty", "totalamt")), cols.toString());
        assertFalse(cols.contains("startorddiff") || cols.contains("endinvoicediff"), cols.toString());
        // Types K and Y give 20 quantity columns: their fee and reserve difference columns plus
        // shared ones such as startqty and totalamt, and none of the order or invoice difference
        // columns.
        assertEquals(20, cols.size());
    }

    @Test
    void pda12_periodRangeAndStatusChange() {
        // A start after the end pulls the end up to it; in the next step an end before the start
        // pulls the start down.
        form.set("startperiod", 202403L);
        assertEquals("2024-03", value("endperiod"));
        form.set("endperiod", 202401L);
        assertEquals("2024-01", value("startperiod"));
        form.set("fcostobject", new Object[] {5101L, 5102L});
        // Changing the status clears the chosen cost objects; changing the standard group clears
        // the chosen materials.
        form.set("fbizstatus", "B");
        assertEquals("[]", value("fcostobject"));
        form.set("materials", new Object[] {901L});
        form.set("materialgrpstd", 910L);
        assertEquals("[]", value("materials"));
    }

    @Test
    void pda13_verifyQueryRefusesOrHandsOnTheParameter() {
        form.set("showkeycols", "");
        // Empty keys are refused before the required-field check; with keys set, a missing
        // standard group gives the required-field message.
        assertEquals("请选择汇总依据。", form.search().getRefused());
        form.set("showkeycols", "costobject,");
        form.set("materialgrpstd", null);
        assertEquals("有必填内容未填写。", form.search().getRefused());
        form.set("materialgrpstd", SYS_STD);
        form.set("fcostcenter", new Object[] {601L});
        form.set("fbizstatus", "A");
        assertNull(form.search().getRefused());
        PurDiffAllocParam p = param();
        // The handed-on parameter holds the login org, book 1001, currency id 1, amount precision
        // 2, price precision 4, period 202402 to 202402, centre 601, status A, the standard group
        // and the default difference types G and H.
        assertEquals(Arrays.asList(Collections.singletonList(100L), Collections.singletonList(1001L), 1L, 2, 4, 202402L,
                202402L, Collections.singletonList(601L), "A", SYS_STD, Arrays.asList("G", "H")), Arrays.asList(p.getOrgIds(),
                p.getCostaccountIds(), p.getCurrency(), p.getAmtprecision(), p.getPricePrecision(), p.getStartperiod(),
                p.getEndperiod(), p.getCostcenterIds(), p.getBizstatus(), p.getMaterialgrpstd(), p.getDiffTypes()));
    }

    @Test
    void pda14_mergeSameBlanksRepeatedKeysButNotElements() {
        form.set("mergesame", true);
        List<String> keys = Arrays.asList("costobjectnum", "subelementnum");
        // With mergesame, a repeated cost object number prints as null, while the sub-element
        // SE-MAT in the fourth row is kept.
        assertEquals(Arrays.asList("6 CO-101 SE-MAT :", "2 null null :", "6 CO-102 SE-AUX :", "6 null SE-MAT :",
                "2 null null :", "7 null null :"), rows(search("costobject,subelement,", "G,"), keys));
        form.set("mergesame", false);
        // Without merging, the fourth row shows its cost object CO-102 again.
        assertEquals("6 CO-102 SE-MAT :", rows(form.search(), keys).get(3));
    }

    @Test
    void pda15_exportNeedsTheExportPermissionOfEachOrg() {
        // Org 100 alone returns false; any chosen org lacking the export permission, even next to
        // 100, returns true and shows the error.
        assertFalse(form.operation("exportexcel"));
        form.set("org", new Object[] {500L});
        assertTrue(form.operation("exportexcel"));
        assertTrue(shown().contains("error: 无“导出”权限，请联系管理员。"));
        form.set("org", new Object[] {100L, 500L});
        assertTrue(form.operation("exportexcel"));
        assertTrue(shown().contains("error: 无“导出”权限，请联系管理员。"));
    }

    @Test
    void pda16_aSearchIsLogged() {
        // Drains the open-time lines, so the check sees only what the search wrote.
        shown();
        form.search();
        assertTrue(shown().contains("log: 查询 | 查询成功 | sca_purdiffallocrpt"));
    }

    @Test
    void pda17_fixedFiltersOfTheQuery() {
        List<String> keys = Arrays.asList("period", "costobject", "material");
        form.set("fcostobject", new Object[] {5102L});
        // A single period 202401: material 903 stays listed with a zero difference, and the 120
        // rises unchanged through the cost object, period and total rows (datatypes 2, 5, 7).
        assertEquals(Arrays.asList("6 202401 5102 901 : currorddiff=120", "6 202401 5102 903 : currorddiff=0",
                "2 202401 5102 null : currorddiff=120", "5 202401 null null : currorddiff=120",
                "7 null null null : currorddiff=120"), rows(searchOnePeriod("period,costobject,material,"), keys, "currorddiff"));
        form.set("fcostobject", new Object[0]);
        form.set("showkeycols", "costcenter,material,");
        form.set("fcostcenter", new Object[] {602L});
        form.set("mulmaterialgroup", new Object[] {812L});
        // Centre 602 with group 812 keeps only material 901, so 180 is the centre's sum (4) and
        // the total (7).
        assertEquals(Arrays.asList("6 602 901 : currorddiff=180", "4 602 null : currorddiff=180", "7 null null : currorddiff=180"),
                rows(search("costcenter,material,", "G,"), Arrays.asList("costcenter", "material"), "currorddiff"));
    }

    private FormSession.SearchResult searchOnePeriod(String keys) {
        // Only the end is set: the default start 202402 lies after it, so the start is pulled down
        // to 202401 (see pda12) and the search covers one period.
        form.set("endperiod", 202401L);
        form.set("showkeycols", keys);
        return form.search();
    }

    @Test
    void pda18_materialGroupsOfAStandardGroupRowsAndSumRows() {
        form.set("materialgrpstd", 910L);
        FormSession.SearchResult r = search("costobject,materialgroup,", "G,");
        // Under standard group 910 the cost object rows (datatype 2) add up the group differences
        // (350 + 120 = 470), but their currqty is not the sum of the group quantities (200 beside
        // 1000 and 1600; null for 5102).
        assertEquals(Arrays.asList("6 5101 821 : currorddiff=350 currqty=1000", "6 5101 822 : currorddiff=120 currqty=1600",
                "2 5101 null : currorddiff=470 currqty=200", "6 5102 821 : currorddiff=180 currqty=500",
                "2 5102 null : currorddiff=180 currqty=null", "7 null null : currorddiff=650 currqty=200"),
                rows(r, Arrays.asList("costobject", "materialgroup"), "currorddiff", "currqty"));
        // A material-group key adds material to the fields to clear; with a cost object key alone
        // only datalinetype is cleared (hlp5).
        assertEquals(new HashSet<>(Arrays.asList("datalinetype", "material")), param().getNeedClearFields());
    }

    @Test
    void pda19_columnsOfTheChosenTypesInFiveGroups() {
        List<AbstractReportColumn> cols = search("costobject,material,", "H,C,").getColumns();
        List<String> top = cols.stream().map(AbstractReportColumn::getFieldKey).collect(Collectors.toList());
        // The last five columns are the five difference groups; with types H and C, the completed
        // group holds the quantity and then the invoice (H) and fall (C) columns.
        assertEquals(Arrays.asList("startdiff", "currdiff", "compdiff", "enddiff", "totaldiff"), top.subList(top.size() - 5, top.size()));
        ReportColumnGroup comp = (ReportColumnGroup) cols.get(top.indexOf("compdiff"));
        List<String> children = comp.getChildren().stream().map(AbstractReportColumn::getFieldKey).collect(Collectors.toList());
        assertEquals(Arrays.asList("compqty", "compinvoicediff", "compfalldiff"), children);
        ReportColumn qty = (ReportColumn) comp.getChildren().get(0);
        ReportColumn amount = (ReportColumn) comp.getChildren().get(1);
        ReportColumn currency = (ReportColumn) cols.get(top.indexOf("currency"));
        // The quantity column is tied to the unit field and the amount column to the currency
        // field, while the currency column itself is hidden.
        assertEquals(Arrays.asList("unit", "currency", true), Arrays.asList(qty.getMeasureUnitField(), amount.getCurrencyField(),
                currency.isHide()));
    }

    @Test
    void pda20_publicHelpers() {
        // One book gives a filter on its period type; books 1001 and 1004 with mixed types give
        // null; org 500 gives the open filter "periodtype > 0".
        assertEquals("periodtype in (1)", PurDiffAllocRptPlugin.getPeriodTypeFilter("sca", Collections.singleton(100L),
                Collections.singleton(1001L)).toString());
        assertNull(PurDiffAllocRptPlugin.getPeriodTypeFilter("sca", Collections.singleton(100L), new HashSet<>(Arrays.asList(1001L, 1004L))));
        assertEquals("periodtype > 0", PurDiffAllocRptPlugin.getPeriodTypeFilter("sca", Collections.singleton(500L),
                Collections.singleton(1001L)).toString());
        List<String> books = new ArrayList<>();
        plugin().getCostAccount(Collections.singleton(100L)).forEach(r -> books.add(r.getLong("accountid") + ":" + r.getBoolean("ismainaccount")));
        // Org 100's books come in id order, and only 1001 is the main book.
        assertEquals(Arrays.asList("1001:true", "1002:false", "1003:false", "1004:false"), books);
        // The start is set inside beginInit/endInit, so only setPeriodRange("begin") moves the end
        // up to 2024-03.
        form.getModel().beginInit();
        form.set("startperiod", 202403L);
        form.getModel().endInit();
        plugin().setPeriodRange("begin");
        assertEquals(Arrays.asList("2024-03", "2024-03"), Arrays.asList(value("startperiod"), value("endperiod")));
    }

    @Test
    void hlp5_theMovedParamCarriesTheReportSettings() {
        // No class loads under the old process model name; the settings are checked on
        // PurDiffAllocParam instead.
        assertThrows(ClassNotFoundException.class, () -> Class.forName("kd.macc.sca.report.process.model.ProcessCostParam"));
        form.set("showkeycols", "costobject,");
        form.search();
        // All sixteen key columns, number columns included, are carried in a fixed order whatever
        // keys were chosen.
        assertEquals(Arrays.asList("period", "costcenter", "costcenternum", "costobject", "costobjectnum", "product",
                "productnum", "materialgroup", "materialgroupnum", "material", "materialnum", "unit", "element", "elementnum",
                "subelement", "subelementnum"), param().getAllKeyCols());
        assertEquals(Collections.singleton("datalinetype"), param().getNeedClearFields());
    }

    @Test
    void sumRowsFollowTheirRowsAndAddUp() {
        List<String> keys = Arrays.asList("period", "costcenter", "costobject", "material");
        // Types G and C: every sum row adds the differences of the rows above it, e.g. 200 + 80 =
        // 280 for 5101 and 280 + 120 = 400 for period 202401. Its currqty is its own figure (100,
        // 60, 160), not the sum of the materials.
        List<String> r = rows(search("period,costcenter,costobject,material,", "G,C,"), keys, "currorddiff", "currfalldiff", "currqty");
        assertEquals(Arrays.asList(
                "6 202401 601 5101 901 : currorddiff=200 currfalldiff=0 currqty=500",
                "6 202401 601 5101 902 : currorddiff=80 currfalldiff=0 currqty=800",
                "2 202401 601 5101 null : currorddiff=280 currfalldiff=0 currqty=100",
                "4 202401 601 null null : currorddiff=280 currfalldiff=0 currqty=100",
                "6 202401 602 5102 901 : currorddiff=120 currfalldiff=-30 currqty=300",
                "6 202401 602 5102 903 : currorddiff=0 currfalldiff=0 currqty=20",
                "2 202401 602 5102 null : currorddiff=120 currfalldiff=-30 currqty=60",
                "4 202401 602 null null : currorddiff=120 currfalldiff=-30 currqty=60",
                "5 202401 null null null : currorddiff=400 currfalldiff=-30 currqty=160"), r.subList(0, 9));
        // The total row (datatype 7) is last, with 650 and -50 over both periods; 19 rows in all.
        assertEquals("7 null null null null : currorddiff=650 currfalldiff=-50 currqty=300", r.get(r.size() - 1));
        assertEquals(19, r.size());
    }

    @Test
    void withoutCostObjectsTheSumRowsAddNoMaterialQuantities() {
        List<String> r = rows(search("costcenter,material,", "G,"), Arrays.asList("costcenter", "material"), "currorddiff", "currqty");
        // Without a cost object key, the centre and total rows carry currqty 0 while the
        // differences still add up (350 + 120 = 470).
        assertEquals(Arrays.asList("6 601 901 : currorddiff=350 currqty=1000", "6 601 902 : currorddiff=120 currqty=1600",
                "4 601 null : currorddiff=470 currqty=0", "6 602 901 : currorddiff=180 currqty=500",
                "6 602 903 : currorddiff=0 currqty=30", "4 602 null : currorddiff=180 currqty=0",
                "7 null null : currorddiff=650 currqty=0"), r);
    }

    @Test
    void groupIdsPickedUnderTheSystemStandardFilterTheirOwnMaterials() {
        form.set("mulmaterialgroup", new Object[] {811L});
        List<String> r = rows(search("material,", "G,"), Collections.singletonList("material"), "currorddiff");
        // Group 811 under the system standard keeps materials 902 and 903, so the total is 120 + 0
        // = 120.
        assertEquals(Arrays.asList("6 902 : currorddiff=120", "6 903 : currorddiff=0", "7 null : currorddiff=120"), r);
    }
}
