/*
 * Checks the unabsorbed expense calculation report plugin on the unabsorb.json scenario through a
 * scripted FormSession. Each test opens the form as the scenario's login and drains the open-time
 * journal. It then sets filters, and asserts on F7 lists, field defaults and clearing rules, tips,
 * the UnabSorbCalcParam handed on, and the rows of the last search. reopenAs switches the login
 * org on the already loaded data. A hyperlink-style open passes the serialized parameter as a
 * custom param. The row helpers print blank cells as empty strings, so cells the report merges
 * into the row above show as runs of "/".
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
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.stub.FormSession;
import kd.bos.stub.Runner;
import kd.macc.sca.common.rpt.UnabSorbCalcParam;

/** Jobs UAC-1..14 of the unabsorbed expense calculation sheet and the rules of its row source. */
class UnabSorbCalcRptPluginTest extends ReportTestBase {

    /**
     * Form id used whenever a test reopens the form, as another org or with a parameter.
     */
    private static final String FORM = "sca_unabsorbrptnew";
    /**
     * Id of the material standard group that verifyQuery hands on by default (uac11).
     */
    private static final long SYS_STD = 730148448254487552L;

    @BeforeEach
    void openForm() throws IOException {
        open("unabsorb.json");
        // Discards the open-time lines, so a test's shown() sees only what the test itself caused.
        shown();
    }

    private List<String> values(String... keys) {
        List<String> out = new ArrayList<>();
        for (String key : keys) {
            out.add(value(key));
        }
        return out;
    }

    /** The cells of the columns in each row of the last search, joined by "/" (blank cells as ""). */
    private List<String> rows(String... keys) {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : form.getLastResult().getRows()) {
            List<String> cells = new ArrayList<>();
            for (String key : keys) {
                // Null cells become "", so a row merged into the one above prints like
                // "////33/80.00".
                cells.add(row.get(key) == null ? "" : Runner.format(row.get(key)));
            }
            out.add(String.join("/", cells));
        }
        return out;
    }

    private UnabSorbCalcParam param() {
        // Read from the query's custom params under the class's fully qualified name, after a
        // search.
        return (UnabSorbCalcParam) form.getQueryParam().getCustomParam().get(UnabSorbCalcParam.class.getName());
    }

    @Test
    void uac1_registersTheF7ListenerOnTheTenFields() {
        Object plugin = form.getPlugins().get(0);
        for (String key : Arrays.asList("org", "costaccount", "costcentergroup", "materialgrpstd", "mulperiod",
                "mulmanuorg", "mulcostcenter", "mulcostobject", "mulmaterialgroup", "mulmaterial")) {
            assertTrue(((BasedataEdit) form.getView().getControl(key)).getBeforeF7SelectListeners().contains(plugin), key);
        }
    }

    @Test
    void uac2_openFillsTheLoginOrgsBookCurrentPeriodAndCurrency() {
        // The login org's book, its current period as a one-element list, and the book's currency
        // are filled on open; the manufacturing-org field shows.
        assertEquals(Arrays.asList("ORG-A", "BK-A1", "[202402]", "CNY"), values("org", "costaccount", "mulperiod", "currency"));
        assertTrue(form.getView().isVisible("mulmanuorg"));
        // ORG-B's book has no current period: period and currency stay empty; no multi-factory switch.
        reopenAs(200L, FORM);
        // ORG-B's book has no current period, so period and currency stay empty and the
        // manufacturing-org field is hidden.
        assertEquals(Arrays.asList("ORG-B", "BK-B1", "[]", "null"), values("org", "costaccount", "mulperiod", "currency"));
        assertFalse(form.getView().isVisible("mulmanuorg"));
        // MFG-1 is no accounting org.
        reopenAs(300L, FORM);
        assertEquals(Arrays.asList("null", "null", "[]"), values("org", "costaccount", "mulperiod"));
        assertFalse(form.getView().isVisible("mulmanuorg"));
    }

    @Test
    void uac3_hyperlinkOpenFillsTheFiltersFromTheParamJsonAndSearches() {
        form.set("mulperiod", Arrays.asList(202401L, 202403L));
        form.set("level", 1);
        form.set("materialgrpstd", 7302L);
        form.search();
        // The parameter is serialized as JSON, and that JSON contains no materialGrpStd key.
        String json = SerializationUtils.toJsonString(param());
        assertFalse(json.contains("materialGrpStd"));
        // Opening with the JSON refills every filter, the standard group shown by its number, and
        // runs exactly one search.
        form = FormSession.open(FORM, "sca", Map.of(UnabSorbCalcParam.class.getName(), json));
        assertEquals(Arrays.asList("ORG-A", "BK-A1", "CNY", "[202401, 202403]", "JBFLBZ", "1"),
                values("org", "costaccount", "currency", "mulperiod", "materialgrpstd", "level"));
        assertEquals(1, form.getSearchCount());
        // Rows printing "/" are the ones whose period and group were blanked by merging.
        assertEquals(Arrays.asList("202401/810", "/", "202401/810", "202401/820", "/", "202403/810"),
                rows("period", "materialgroup"));
    }

    @Test
    void uac4_orgChangeClearsTheFiltersAndTakesTheNewOrgsDefaults() {
        form.set("mulmanuorg", Arrays.asList(300L));
        form.set("mulcostcenter", Arrays.asList(601L));
        form.set("mulcostobject", Arrays.asList(5101L));
        form.set("mulmaterialgroup", Arrays.asList(811L));
        form.set("mulmaterial", Arrays.asList(901L));
        form.set("level", 1);
        // Changing the org clears every narrower filter, resets level to 0, takes ORG-B's book and
        // hides the manufacturing-org field.
        form.set("org", 200L);
        assertEquals(Arrays.asList("BK-B1", "[]", "null", "[]", "[]", "[]", "[]", "[]", "0"), values("costaccount",
                "mulperiod", "currency", "mulmanuorg", "mulcostcenter", "mulcostobject", "mulmaterialgroup", "mulmaterial", "level"));
        assertFalse(form.getView().isVisible("mulmanuorg"));
    }

    @Test
    void uac5_bookChangeTakesItsCurrentPeriodAndCurrency() {
        form.set("costaccount", 1002L);
        assertEquals(Arrays.asList("[202401]", "CNY"), values("mulperiod", "currency"));
        // With no book, period and currency are both cleared.
        form.set("costaccount", null);
        assertEquals(Arrays.asList("[]", "null"), values("mulperiod", "currency"));
    }

    @Test
    void uac6_severalGroupsClearAndLockTheLevelAndGroupChangesClearTheMaterials() {
        // Two groups clear the level and disable it; entering a level anyway is reset to null with
        // a tip.
        form.set("mulmaterialgroup", Arrays.asList(811L, 821L));
        assertEquals("null", value("level"));
        assertFalse(form.getView().isEnabled("level"));
        form.set("level", 2);
        assertEquals("null", value("level"));
        assertEquals(Arrays.asList("tip: 物料分类多选时，不允许录入分类级次。"), shown());
        form.set("mulmaterial", Arrays.asList(901L));
        // Changing the groups clears the chosen materials; a single group enables the level again.
        form.set("mulmaterialgroup", Arrays.asList(811L));
        assertEquals("[]", value("mulmaterial"));
        assertTrue(form.getView().isEnabled("level"));
        form.set("level", 2);
        assertEquals("2", value("level"));
        // Changing the standard clears the chosen groups.
        form.set("materialgrpstd", 7302L);
        assertEquals("[]", value("mulmaterialgroup"));
    }

    @Test
    void uac7_orgBookPeriodAndManuOrgF7s() {
        // ORG-B has no book with a current period (not started); MFG-1 is no accounting org.
        assertEquals(Arrays.asList(100L), ids(form.f7("org").getRows()));
        assertEquals(Arrays.asList(1001L, 1002L), ids(form.f7("costaccount").getRows()));
        assertEquals(Arrays.asList(202401L, 202402L, 202403L), ids(form.f7("mulperiod").getRows()));
        assertEquals(Arrays.asList(100L, 300L, 310L), ids(form.f7("mulmanuorg").getRows()));
        // With no book the period lookup is cancelled; with no org every lookup is cancelled, with
        // one tip each in the order opened.
        form.set("costaccount", null);
        assertTrue(form.f7("mulperiod").isCancelled());
        form.set("org", null);
        for (String key : Arrays.asList("costaccount", "mulperiod", "mulmanuorg")) {
            assertTrue(form.f7(key).isCancelled(), key);
        }
        assertEquals(Arrays.asList("tip: 请先选择成本账簿。", "tip: 请选择核算组织。", "tip: 请选择核算组织。", "tip: 请选择核算组织。"), shown());
    }

    @Test
    void uac8_costCenterGroupAndCostCenterF7s() {
        // CCG-02 has expired, CCG-04 belongs to ORG-B.
        assertEquals(Arrays.asList(9501L, 9503L), ids(form.f7("costcentergroup").getRows()));
        form.set("mulmanuorg", Arrays.asList(300L));
        // Choosing manufacturing org 300 narrows the centre groups and restricts the centres to
        // 601.
        assertEquals(Arrays.asList(9501L), ids(form.f7("costcentergroup").getRows()));
        // basic production (duty 4) centers of the org within the production orgs
        assertEquals(Arrays.asList(601L), ids(form.f7("mulcostcenter").getRows()));
        form.set("mulmanuorg", null);
        assertEquals(Arrays.asList(601L, 604L), ids(form.f7("mulcostcenter").getRows()));
        form.set("costcentergroup", 9503L);
        // Group 9503 leaves no centre.
        assertEquals(Arrays.asList(), ids(form.f7("mulcostcenter").getRows()));
        // a group-elimination book lists the centers of every org it serves, whatever the duty and group
        form.set("costaccount", 3001L);
        // Group-elimination book 3001 lists centres 601 to 604.
        assertEquals(Arrays.asList(601L, 602L, 603L, 604L), ids(form.f7("mulcostcenter").getRows()));
        form.set("org", null);
        assertTrue(form.f7("costcentergroup").isCancelled());
        assertTrue(form.f7("mulcostcenter").isCancelled());
        assertEquals(Arrays.asList("tip: 请选择核算组织。", "tip: 请选择核算组织。"), shown());
    }

    @Test
    void uac9_costObjectF7() {
        assertEquals(Arrays.asList(5001L, 5002L, 5101L, 5102L, 5103L, 5104L), ids(form.f7("mulcostobject").getRows()));
        form.set("mulcostcenter", Arrays.asList(604L));
        // Centre 604 narrows cost objects to 5103.
        assertEquals(Arrays.asList(5103L), ids(form.f7("mulcostobject").getRows()));
        form.set("mulcostcenter", null);
        form.set("costaccount", 3001L);
        // a group book also lists the cost objects of the orgs it serves (5005 of org 200)
        assertEquals(Arrays.asList(5001L, 5004L, 5005L), ids(form.f7("mulcostobject").getRows()));
        form.set("costaccount", null);
        assertTrue(form.f7("mulcostobject").isCancelled());
        form.set("org", null);
        assertTrue(form.f7("mulcostobject").isCancelled());
        assertEquals(Arrays.asList("tip: 请先选择成本账簿。", "tip: 请选择核算组织。"), shown());
    }

    @Test
    void uac10_materialStandardGroupAndMaterialF7s() {
        // HNFLBZ belongs to ORG-B
        assertEquals(Arrays.asList(SYS_STD, 7302L), ids(form.f7("materialgrpstd").getRows()));
        assertEquals(Arrays.asList(810L, 811L, 812L, 820L, 821L), ids(form.f7("mulmaterialgroup").getRows()));
        // P-005 is ORG-B's material
        assertEquals(Arrays.asList(901L, 902L, 903L, 904L), ids(form.f7("mulmaterial").getRows()));
        form.set("mulmaterialgroup", Arrays.asList(821L));
        // Group 821 narrows materials to 903; standard 7302 lists 901 to 903.
        assertEquals(Arrays.asList(903L), ids(form.f7("mulmaterial").getRows()));
        form.set("materialgrpstd", 7302L);
        assertEquals(Arrays.asList(901L, 902L, 903L), ids(form.f7("mulmaterial").getRows()));
        form.set("materialgrpstd", null);
        // No standard cancels both group and material lookups; no org cancels all three.
        assertTrue(form.f7("mulmaterialgroup").isCancelled());
        assertTrue(form.f7("mulmaterial").isCancelled());
        form.set("org", null);
        for (String key : Arrays.asList("materialgrpstd", "mulmaterialgroup", "mulmaterial")) {
            assertTrue(form.f7(key).isCancelled(), key);
        }
        assertEquals(Arrays.asList("tip: 请选择物料分类标准。", "tip: 请选择物料分类标准。", "tip: 请选择核算组织。",
                "tip: 请选择核算组织。", "tip: 请选择核算组织。"), shown());
    }

    @Test
    void uac11_verifyQueryRefusesMissingInputElseHandsTheParamOn() {
        form.set("mulmanuorg", Arrays.asList(300L));
        form.set("costcentergroup", 9501L);
        form.set("mulcostcenter", Arrays.asList(601L));
        form.set("mulcostobject", Arrays.asList(5101L));
        form.set("mulmaterialgroup", Arrays.asList(811L));
        form.set("mulmaterial", Arrays.asList(901L));
        // A null level is handed on as 0; one chosen group gives a group list of size 1.
        form.set("level", null);
        form.set("bizstatus", "A");
        assertNull(form.search().getRefused());
        UnabSorbCalcParam p = param();
        assertEquals(Arrays.asList(100L, 1001L, 1L, 9501L), Arrays.asList(p.getOrgId(), p.getCostAccountId(),
                p.getCurrencyId(), p.getCostCenterGroupId()));
        assertEquals(Arrays.asList(Arrays.asList(202402L), Arrays.asList(300L), Arrays.asList(601L), Arrays.asList(5101L),
                Arrays.asList(901L)), Arrays.asList(p.getPeriodIds(), p.getManuOrgIds(), p.getCostCenterIds(),
                p.getCostObjectIds(), p.getMaterialIds()));
        assertEquals(Arrays.asList(SYS_STD, 1, 0, "A", false), Arrays.asList(p.getMaterialGrpStd().getLong("id"),
                p.getMaterialGroup().size(), p.getLevel(), p.getBizStatus(), p.getOnlyMaterialType()));
        form.set("bizstatus", "ALL");
        form.search();
        // Status "ALL" is handed on as null, that is, no status filter.
        assertNull(param().getBizStatus());
        form.set("currency", null);
        // An empty currency is refused as a missing required field.
        assertEquals("有必填内容未填写。", form.search().getRefused());
    }

    @Test
    void uac12_exportNeedsThePermissionItemOnTheOrg() {
        assertFalse(form.operation("exportexcel"));
        // Org 400 lacks the permission item, so export returns true with an error naming this
        // report; with no org it returns false.
        form.set("org", 400L);
        assertTrue(form.operation("exportexcel"));
        assertEquals(Arrays.asList("error: 无“未吸收费用计算单”的“导出”权限，请联系管理员。"), shown());
        form.set("org", null);
        assertFalse(form.operation("exportexcel"));
    }

    @Test
    void uac13_aSearchWritesTheQueryLog() {
        form.search();
        assertEquals(Arrays.asList("log: 查询 | 查询成功 | sca_unabsorbrptnew"), shown());
        form.set("mulperiod", null);
        // A refused search writes the tip instead of the query log.
        form.search();
        assertEquals(Arrays.asList("tip: 有必填内容未填写。"), shown());
    }

    @Test
    void uac14_repeatedCellsAreMergedByTheColumnListOfTheView() {
        form.set("mulperiod", Arrays.asList(202401L));
        form.search();
        // Repeated leading cells are blanked: CO-101's second sub-element row keeps only 33 and
        // its amount.
        assertEquals(Arrays.asList("202401/300/5101/P-001/32/120.00", "////33/80.00", "202401/300/5102/P-002/32/60.00",
                "202401/310/5103/P-003/32/40.00", "////33/10.00"),
                rows("period", "manuorg", "costobject", "mfgmaterialnumber", "subelement", "amount"));
        // onlymaterialtype switches the key columns to group, centre and product group ones, and
        // merging follows that new column list.
        form.set("onlymaterialtype", true);
        form.search();
        assertEquals(Arrays.asList("period", "materialgroup", "materialgroupnumber", "costcenter", "bizstatus",
                "productgroup", "productgroupnum", "producttype", "subelement", "amount"), form.getLastResult().getKeys());
        assertEquals(Arrays.asList("202401/0101/601/32/180.00", "///33/80.00", "202401/0201/604/32/40.00", "///33/10.00"),
                rows("period", "materialgroupnumber", "costcenter", "subelement", "amount"));
    }

    @Test
    void rowsSumTheAmountsOfTheChosenPeriodsOfTheBookOnly() {
        // 202402: two bills of CO-101 for sub-element 32 sum to 120; the 999 of book BK-A2, the 202403
        // bill and ORG-B's bill stay out.
        form.search();
        // Period 202402 only: two CO-101 bills for sub-element 32 sum to 120.00; rows of other
        // books, periods and orgs stay out.
        assertEquals(Arrays.asList("202402/5101/32/120.00", "//33/50.00", "202402/5104/33/30.00"),
                rows("period", "costobject", "subelement", "amount"));
    }

    @Test
    void eachChosenFilterNarrowsTheRows() {
        form.set("mulperiod", Arrays.asList(202401L, 202402L));
        form.set("mulmanuorg", Arrays.asList(310L));
        // Manufacturing org 310 keeps only 5103.
        assertEquals(Arrays.asList(5103L), costObjects());
        form.set("mulmanuorg", null);
        form.set("costcentergroup", 9503L);
        assertEquals(Arrays.asList(), costObjects());
        form.set("costcentergroup", 9501L);
        assertEquals(Arrays.asList(5101L, 5102L, 5104L), costObjects());
        // chosen cost centers win over the group
        form.set("mulcostcenter", Arrays.asList(604L));
        // Centre 604 overrides group 9501 and gives 5103.
        assertEquals(Arrays.asList(5103L), costObjects());
        form.set("mulcostcenter", null);
        form.set("mulcostobject", Arrays.asList(5102L, 5104L));
        assertEquals(Arrays.asList(5102L, 5104L), costObjects());
        form.set("bizstatus", "B");
        // Status B keeps 5104 of the chosen pair; material 902 then keeps 5102.
        assertEquals(Arrays.asList(5104L), costObjects());
        form.set("bizstatus", "ALL");
        form.set("mulmaterial", Arrays.asList(902L));
        assertEquals(Arrays.asList(5102L), costObjects());
    }

    @Test
    void theMaterialGroupFollowsTheStandardTheLevelAndTheChosenGroups() {
        form.set("mulperiod", Arrays.asList(202401L, 202402L));
        form.set("level", 1);
        form.search();
        // Level 1 cuts each group number to its first level (01, 02); 5101 appears twice because
        // it occurs in both periods.
        assertEquals(Arrays.asList("5101/01", "5102/01", "5103/02", "5101/01", "5104/01"), groupOfCostObjects());
        form.set("level", 0);
        form.set("materialgrpstd", 7302L);
        form.search();
        // P-004 has no group under the finance standard
        assertEquals(Arrays.asList("5101/F1", "5102/F1", "5103/F1", "5104/", "5101/F1"), groupOfCostObjects());
        form.set("materialgrpstd", SYS_STD);
        form.set("mulmaterialgroup", Arrays.asList(820L));
        form.search();
        // Chosen group 820 keeps only 5103, shown with its full number 0201.
        assertEquals(Arrays.asList("5103/0201"), groupOfCostObjects());
    }

    /** The cost objects of the rows a search gives, in row order, each once. */
    private List<Long> costObjects() {
        form.search();
        List<Long> out = new ArrayList<>();
        for (DynamicObject row : form.getLastResult().getRows()) {
            // Blank cost object cells (merged rows) and repeats are skipped, keeping first-seen
            // order.
            if (row.get("costobject") != null && !out.contains(row.getLong("costobject"))) {
                out.add(row.getLong("costobject"));
            }
        }
        return out;
    }

    /** costobject/materialgroupnumber of the rows not merged into the row above. */
    private List<String> groupOfCostObjects() {
        List<String> out = new ArrayList<>();
        for (String r : rows("costobject", "materialgroupnumber", "subelement")) {
            // A leading "/" means the cost object was blanked by merging; the last segment, the
            // sub-element, is cut off.
            if (!r.startsWith("/")) {
                out.add(r.substring(0, r.lastIndexOf('/')));
            }
        }
        return out;
    }
}
