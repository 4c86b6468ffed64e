/*
 * Exercises the difference allocation transfer-in check report through a form session opened from
 * diffcheckin.json before each test. The tests cover F7 lookups, defaults on open, field-change
 * cascades, display-mode normalisation, search validation and the rows a search returns. Most
 * tests set fields with form.set and then read back field values, the ids an F7 lists, or the tips
 * and log lines that shown() collects. The rows helper turns each search row into one string so
 * that whole result sets can be compared as lists. f7Parameter calls the plug-in's beforeF7Select
 * directly so that the list parameter it leaves can be inspected.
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
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.macc.sca.report.restore.DiffCheckInQueryPlugin;
import kd.macc.sca.report.restore.DiffCheckInRptPlugin;

/** Jobs DCI-1..10 and HLP-8 of the difference allocation transfer-in check report (sca_diffallocinrpt). */
class DiffCheckInRptPluginTest extends ReportTestBase {

    /**
     * Id of the classification standard that the tests use as the system one. With it chosen and
     * no group, all five materials are listed. Standard 9001 instead narrows the list to the
     * materials it classifies.
     */
    private static final long SYS_STD = 730148448254487552L;

    @BeforeEach
    void openForm() throws IOException {
        // Every test starts from this example data, so the ids, periods and amounts asserted below
        // all come from it.
        open("diffcheckin.json");
    }

    /** The search's rows as "material difftype allocamt inamt gapamt" plus any extra keys given first. */
    private List<String> rows(String... extraKeys) {
        List<String> out = new ArrayList<>();
        // Each call runs a fresh search, so the rows reflect whatever filters were set just before
        // the call.
        for (DynamicObject row : form.search().getRows()) {
            // String.valueOf turns a null material into the text "null" instead of failing.
            StringBuilder sb = new StringBuilder(String.valueOf(row.get("material")));
            // Extra keys go between the material and the difference type, which matches the order
            // of the expected strings, for example "5101 8001 8101 P ...".
            for (String key : extraKeys) {
                sb.append(' ').append(row.get(key));
            }
            for (String key : new String[] {"difftype", "allocamt", "inamt", "gapamt"}) {
                // Amounts are appended with their own toString, so their scale shows, as in
                // 200.00.
                sb.append(' ').append(row.get(key));
            }
            out.add(sb.toString());
        }
        return out;
    }

    @Test
    void dci1_registersTheF7ListenerOnSixFields() {
        // The plug-in is the form's first plug-in, and each of the six lookups must hold that same
        // instance as a listener.
        Object plugin = form.getPlugins().get(0);
        for (String key : Arrays.asList("forg", "fcostaccount", "fperiod", "materialgrpstd", "fmaterialgroup", "fmaterial")) {
            assertTrue(((BasedataEdit) form.getView().getControl(key)).getBeforeF7SelectListeners().contains(plugin), key);
        }
    }

    @Test
    void dci2_orgBookAndPeriodListsAreNarrowedOrRefused() {
        // With login org 100, the org list holds two orgs, the book list is narrowed to book 1001,
        // and the period list holds three periods.
        assertEquals(Arrays.asList(100L, 200L), ids(form.f7("forg").getRows()));
        assertEquals(Arrays.asList(1001L), ids(form.f7("fcostaccount").getRows()));
        assertEquals(Arrays.asList(202401L, 202402L, 202403L), ids(form.f7("fperiod").getRows()));
        // Clearing the book refuses the period F7. Clearing the org then refuses both the book and
        // the period F7. Each refusal adds one tip, so three tips arrive in that order.
        form.set("fcostaccount", null);
        assertTrue(form.f7("fperiod").isCancelled());
        form.set("forg", null);
        assertTrue(form.f7("fcostaccount").isCancelled());
        assertTrue(form.f7("fperiod").isCancelled());
        assertEquals(Arrays.asList("tip: 请先选择成本账簿。", "tip: 请先选择核算组织。", "tip: 请先选择核算组织。"), shown());
    }

    @Test
    void dci3_materialListsFollowTheStandardAndTheGroups() {
        // Before a classification standard is chosen, the group and material F7s are both refused
        // with the same tip.
        assertTrue(form.f7("fmaterialgroup").isCancelled());
        assertTrue(form.f7("fmaterial").isCancelled());
        assertEquals(Arrays.asList("tip: 请选择物料分类标准。", "tip: 请选择物料分类标准。"), shown());
        assertEquals(Arrays.asList(SYS_STD, 9001L), ids(form.f7("materialgrpstd").getRows()));
        // The system standard with no group lists all five materials. Choosing group 9012 narrows
        // the list to 5101.
        form.set("materialgrpstd", SYS_STD);
        assertEquals(Arrays.asList(5101L, 5102L, 5103L, 5201L, 5202L), ids(form.f7("fmaterial").getRows()));
        form.set("fmaterialgroup", Arrays.asList(9012L));
        assertEquals(Arrays.asList(5101L), ids(form.f7("fmaterial").getRows()));
        form.set("fmaterialgroup", null);
        // Under standard 9001 only group 9011 is offered, and the material list shrinks to its two
        // classified materials even though no group is chosen.
        form.set("materialgrpstd", 9001L);
        assertEquals(Arrays.asList(9011L), ids(form.f7("fmaterialgroup").getRows()));
        assertEquals(Arrays.asList(5101L, 5103L), ids(form.f7("fmaterial").getRows()));
        // The group list parameter carries the org ids as useOrgs and the chosen standard as
        // groupStandard.
        ListShowParameter list = f7Parameter("fmaterialgroup");
        assertEquals(Arrays.asList(100L), list.getCustomParam("useOrgs"));
        assertEquals(9001L, list.getCustomParam("groupStandard"));
        // Without an org, the standard and material F7s are refused with the org tip rather than
        // the standard tip.
        form.set("forg", null);
        assertTrue(form.f7("materialgrpstd").isCancelled());
        assertTrue(form.f7("fmaterial").isCancelled());
        assertEquals(Arrays.asList("tip: 请先选择核算组织。", "tip: 请先选择核算组织。"), shown());
    }

    /** The list parameter the plug-in leaves after beforeF7Select of the field. */
    private ListShowParameter f7Parameter(String key) {
        // Builds a list parameter for the field's entity, then passes it to the plug-in's
        // beforeF7Select so that the custom parameters it adds can be read back.
        ListShowParameter list = ShowFormHelper.createShowListForm(form.getMeta().getFields().get(key).getEntity(), true, 0);
        ((DiffCheckInRptPlugin) form.getPlugins().get(0)).beforeF7Select(new BeforeF7SelectEvent(() -> key, list));
        return list;
    }

    @Test
    void dci4_freshOpenFillsDefaultsOnlyForAPermittedAccountingLoginOrg() {
        // Login org 100 fills in the org, book, currency and current period.
        assertEquals(Arrays.asList("ORG-A", "BK-A1", "CNY", "2024-02"),
                Arrays.asList(value("forg"), value("fcostaccount"), value("fcurrency"), value("fperiod")));
        // Reopening as org 300 leaves the org, book and period empty. Reopening as org 400 leaves
        // even the org empty.
        reopenAs(300L, "sca_diffallocinrpt");
        assertEquals(Arrays.asList("null", "null", "null"), Arrays.asList(value("forg"), value("fcostaccount"), value("fperiod")));
        reopenAs(400L, "sca_diffallocinrpt");
        assertEquals("null", value("forg"));
    }

    @Test
    void dci5_orgChangeClearsAndTakesTheOrgsDefaultBook() {
        // Org 200 brings its default book BK-B1 and currency, but the period is cleared. Org 400
        // gives no book, so all three fields are cleared.
        form.set("forg", 200L);
        assertEquals(Arrays.asList("BK-B1", "CNY", "null"), Arrays.asList(value("fcostaccount"), value("fcurrency"), value("fperiod")));
        form.set("forg", 400L);
        assertEquals(Arrays.asList("null", "null", "null"), Arrays.asList(value("fcostaccount"), value("fcurrency"), value("fperiod")));
    }

    @Test
    void dci6_bookChangeSetsAndLocksCurrencyAndSetsTheCurrentPeriod() {
        // Book 1002 sets its current period to 2024-01, which differs from the default book's
        // 2024-02, and the currency field is disabled. Clearing the book clears both fields.
        form.set("fcostaccount", 1002L);
        assertEquals(Arrays.asList("CNY", "2024-01"), Arrays.asList(value("fcurrency"), value("fperiod")));
        assertFalse(form.getView().isEnabled("fcurrency"));
        form.set("fcostaccount", null);
        assertEquals(Arrays.asList("null", "null"), Arrays.asList(value("fcurrency"), value("fperiod")));
    }

    @Test
    void dci7_displayModeAlwaysKeepsMaterial() {
        // Material is always kept in the mode. An empty mode becomes ",material,". A mode without
        // material gets it appended after the last comma, so ",wbs," becomes ",wbs,material". A
        // mode that already holds material is left unchanged.
        form.set("muldisplaymodel", "");
        assertEquals(",material,", value("muldisplaymodel"));
        form.set("muldisplaymodel", ",wbs,");
        assertEquals(",wbs,material", value("muldisplaymodel"));
        form.set("muldisplaymodel", ",material,auxpty,");
        assertEquals(",material,auxpty,", value("muldisplaymodel"));
    }

    @Test
    void dci8_searchNeedsOrgBookCurrencyAndPeriodAndIsLogged() {
        // The default form passes validation and logs the search once. Removing the period refuses
        // the search and shows the required-field tip once.
        assertNull(form.search().getRefused());
        assertEquals(Arrays.asList("log: 报表查询 | 差异分摊转入对数报表查询 | sca_diffallocinrpt"), shown());
        form.set("fperiod", null);
        assertEquals("有必填内容未填写。", form.search().getRefused());
        assertEquals(Arrays.asList("tip: 有必填内容未填写。"), shown());
    }

    @Test
    void dci9_dimensionColumnsFollowTheDisplayMode() {
        form.search();
        // Dimension columns come first, in display-mode order. Choosing tracknumber and project
        // also adds producttracknumber before the difference columns.
        assertEquals(Arrays.asList("material", "difftype", "allocamt", "inamt", "gapamt"), form.getLastResult().getKeys());
        form.set("muldisplaymodel", ",material,tracknumber,project,");
        form.search();
        assertEquals(Arrays.asList("material", "tracknumber", "project", "producttracknumber", "difftype", "allocamt",
                "inamt", "gapamt"), form.getLastResult().getKeys());
    }

    @Test
    void dci10_rowsSetAllocationsOutBesideTransfersInForTheOrgBookAndPeriod() {
        // gapamt is allocamt minus inamt: for 5102, 500.00 - 450.00 = 50.00; it is zero everywhere
        // else. The type filter ",P,H," drops the G row, and showdiffonly then keeps only the row
        // with a gap.
        assertEquals(Arrays.asList("5101 G 200.00 200.00 0.00", "5101 P 1000.00 1000.00 0.00",
                "5102 P 500.00 450.00 50.00", "5103 H 150.00 150.00 0.00"), rows());
        form.set("difftypes", ",P,H,");
        assertEquals(Arrays.asList("5101 P 1000.00 1000.00 0.00", "5102 P 500.00 450.00 50.00",
                "5103 H 150.00 150.00 0.00"), rows());
        form.set("showdiffonly", true);
        assertEquals(Arrays.asList("5102 P 500.00 450.00 50.00"), rows());
    }

    @Test
    void hlp8_filterItemValuesArePksListsRawOrNull() {
        // getFilterItemValue returns base data as its id (org 100), a multi-select as an id list,
        // and a plain value raw. It returns null for an empty field and for a key that is not on
        // the filter.
        form.set("fmaterial", Arrays.asList(5101L, 5102L));
        form.search();
        FilterInfo filter = form.getQueryParam().getFilter();
        assertEquals(100L, DiffCheckInQueryPlugin.getFilterItemValue(filter, "forg"));
        assertEquals(Arrays.asList(5101L, 5102L), DiffCheckInQueryPlugin.getFilterItemValue(filter, "fmaterial"));
        assertEquals(",material,", DiffCheckInQueryPlugin.getFilterItemValue(filter, "muldisplaymodel"));
        assertNull(DiffCheckInQueryPlugin.getFilterItemValue(filter, "fmaterialgroup"));
        assertNull(DiffCheckInQueryPlugin.getFilterItemValue(filter, "nosuchfield"));
    }

    /** The gap is found on the receiving product's configured code when the mode shows configured codes. */
    @Test
    void dci10_productDimensionsSplitTheRowsAndLocateTheGap() {
        // A difference type written without commas still filters to type P.
        form.set("difftypes", "P");
        form.set("muldisplaymodel", ",material,auxpty,configuredcode,");
        // Material 5102 has auxpty 0. Its 50.00 gap is found only on configured code 8102, where
        // 200.00 was allocated and 150.00 transferred in.
        assertEquals(Arrays.asList("5101 8001 8101 P 600.00 600.00 0.00", "5101 8001 8102 P 400.00 400.00 0.00",
                "5102 0 8101 P 300.00 300.00 0.00", "5102 0 8102 P 200.00 150.00 50.00"), rows("auxpty", "productconfigcode"));
    }

    /**
     * Chosen materials and chosen groups both narrow: only materials in both remain. A standard other
     * than the system one narrows to its classified materials even with no group chosen.
     */
    @Test
    void dci10_materialsAndGroupsNarrowTogether() {
        // Standard 9001 alone drops 5102, which it does not classify.
        form.set("materialgrpstd", 9001L);
        assertEquals(Arrays.asList("5101 G 200.00 200.00 0.00", "5101 P 1000.00 1000.00 0.00",
                "5103 H 150.00 150.00 0.00"), rows());
        form.set("materialgrpstd", SYS_STD);
        // Group 9010 under the system standard keeps 5101 and 5102. Adding the materials 5101 and
        // 5103 then intersects the two sets down to 5101.
        form.set("fmaterialgroup", Arrays.asList(9010L));
        assertEquals(Arrays.asList("5101 G 200.00 200.00 0.00", "5101 P 1000.00 1000.00 0.00",
                "5102 P 500.00 450.00 50.00"), rows());
        form.set("fmaterial", Arrays.asList(5101L, 5103L));
        assertEquals(Arrays.asList("5101 G 200.00 200.00 0.00", "5101 P 1000.00 1000.00 0.00"), rows());
    }

    /** A difference-type value of only commas reaches the helper as an empty array: no type is chosen. */
    @Test
    void dci10_onlyCommasChooseNoDifferenceType() {
        // The same four rows as the default search come back.
        form.set("difftypes", ",,");
        assertEquals(4, rows().size());
    }
}
