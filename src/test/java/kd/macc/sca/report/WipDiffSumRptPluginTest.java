/*
 * Scripts the WIP difference summary form through a stub session and checks its plugin's
 * behaviour: which listeners it registers, the defaults it fills on open, which fields it clears
 * on org and book changes, how F7 lists are narrowed or refused, bill number picking, search
 * checks and the detail column switch. Every test starts from a form freshly opened from the
 * wipdiffsum.json scenario. Values are compared as strings read through value(): "null" for an
 * unset single field, "[]" for an empty multi-select and "" for empty text.
 */
package kd.macc.sca.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.stub.FormSession;

/** Jobs WDS-1..12 of the WIP difference summary form (example scenario: bizstatus "A" handed in). */
class WipDiffSumRptPluginTest extends ReportTestBase {

    /**
     * Reopens the scenario before each test, so changes made by form.set in one test never reach
     * the next.
     */
    @BeforeEach
    void openForm() throws IOException {
        open("wipdiffsum.json");
    }

    @Test
    void wds1_registersListeners() {
        // The same plugin instance must be registered on every listed basedata control and on the
        // bill number text click.
        Object plugin = form.getPlugins().get(0);
        for (String key : Arrays.asList("org", "costaccount", "costcenter", "costobject", "period")) {
            // The key is passed as the failure message, so a failing assertion names the control
            // that lacks the listener.
            assertTrue(((BasedataEdit) form.getView().getControl(key)).getBeforeF7SelectListeners().contains(plugin), key);
        }
        assertTrue(((TextEdit) form.getView().getControl("pombillno")).getClickListeners().contains(plugin));
    }

    @Test
    void wds2_openTakesLoginOrgDefaultsAndTheBizStatusParam() {
        // Period is multi-valued and prints in brackets; bizstatus "A" comes from the open
        // parameter of the scenario.
        assertEquals(Arrays.asList("ORG-A", "BK-A1", "CNY", "[202402]", "A"),
                Arrays.asList(value("org"), value("costaccount"), value("currency"), value("period"), value("bizstatus")));
        Map<String, Object> otherParam = Collections.singletonMap("source", "x");
        // Opening with a parameter map that has no bizstatus leaves the field unset, so its value
        // comes only from the open parameters.
        form = FormSession.open("sca_wipdiffsumrpt", "sca", otherParam);
        assertEquals("null", value("bizstatus"));
    }

    @Test
    void wds3_orgChangeClearsTheDependentFields() {
        // Fills each dependent field first, so the org change below has something to clear.
        form.set("costcenter", new Object[]{601L});
        form.set("costobject", new Object[]{5001L});
        form.set("headsubelement", 31L);
        form.set("pombillno", "MO-001");
        form.set("org", 400L);
        // Org 400 empties both multi-selects and the period list, nulls sub-element and book, and
        // resets the bill text to "" rather than null.
        assertEquals(Arrays.asList("[]", "[]", "null", "", "null", "[]"), Arrays.asList(value("costcenter"),
                value("costobject"), value("headsubelement"), value("pombillno"), value("costaccount"), value("period")));
        form.set("org", null);
        // Clearing the org also drops the currency, which follows the book.
        assertEquals("null", value("currency"));
    }

    @Test
    void wds4_costAccountChangeSetsCurrencyAndCurrentPeriod() {
        form.set("costaccount", 1002L);
        // Book 1002 replaces the default period 202402 with its own current period 202401.
        assertEquals(Arrays.asList("CNY", "[202401]"), Arrays.asList(value("currency"), value("period")));
    }

    @Test
    void wds5_orgBookAndPeriodListsAreNarrowedOrRefused() {
        // Under the defaults the org F7 offers 100 and 200, the book F7 only 1001 and the period
        // F7 three periods.
        assertEquals(Arrays.asList(100L, 200L), ids(form.f7("org").getRows()));
        assertEquals(Arrays.asList(1001L), ids(form.f7("costaccount").getRows()));
        assertEquals(Arrays.asList(202401L, 202402L, 202403L), ids(form.f7("period").getRows()));
        // Clearing the book first makes the period F7 refuse with the book tip; clearing the org
        // then refuses the book F7 with the org tip, and shown() keeps both tips in that order.
        form.set("costaccount", null);
        assertTrue(form.f7("period").isCancelled());
        form.set("org", null);
        assertTrue(form.f7("costaccount").isCancelled());
        assertEquals(Arrays.asList("tip: 请先选择成本账簿。", "tip: 请先选择核算组织。"), shown());
    }

    @Test
    void wds6_costCenterListFollowsTheBook() {
        assertEquals(Arrays.asList(601L), ids(form.f7("costcenter").getRows()));
        form.set("costaccount", 3001L);
        // Book 3001 widens the cost centre list from 601 alone to 601, 602 and 603.
        assertEquals(Arrays.asList(601L, 602L, 603L), ids(form.f7("costcenter").getRows()));
        form.set("org", null);
        assertTrue(form.f7("costcenter").isCancelled());
        // Without an org the cost centre F7 is refused with its own tip wording.
        assertEquals("tip: 请先确认核算组织后再选择。", shown().get(0));
    }

    @Test
    void wds7_costObjectListFollowsOrgBookCentersAndBills() {
        // With the default book the list holds 5001, 5002 and 5004; switching to group book 3001
        // drops 5002 and adds 5005.
        assertEquals(Arrays.asList(5001L, 5002L, 5004L), ids(form.f7("costobject").getRows()));
        form.set("costaccount", 3001L);
        // a group book also lists the cost objects of the orgs it serves (5005 of org 200)
        assertEquals(Arrays.asList(5001L, 5004L, 5005L), ids(form.f7("costobject").getRows()));
        form.set("costcenter", new Object[]{601L, 603L});
        // Bill numbers are given ';'-separated, the same form that picking writes back.
        form.set("pombillno", "MO-002;MO-003");
        // Chosen centres and bills narrow the list further, to 5002 and 5003.
        assertEquals(Arrays.asList(5002L, 5003L), ids(form.f7("costobject").getRows()));
        form.set("org", null);
        assertTrue(form.f7("costobject").isCancelled());
    }

    @Test
    void wds8_billNumberClickListsOrdersOfTheChosenCostObjects() {
        form.set("costobject", new Object[]{5002L});
        form.click("pombillno");
        // Clicking the bill field lists only order 7002, the one of cost object 5002.
        assertEquals(Arrays.asList(7002L), listed());
        form.set("org", null);
        form.click("pombillno");
        assertEquals("tip: 请先选择核算组织。", shown().get(1));
    }

    @Test
    void wds9_pickedOrdersAreWrittenBackJoined() {
        form.click("pombillno");
        // Picking orders 7001 and 7002 writes their numbers back as one string, "MO-001;MO-002".
        form.pick(7001L, 7002L);
        assertEquals("MO-001;MO-002", value("pombillno"));
    }

    @Test
    void wds10_searchNeedsAllFourFieldsAndLogsTheQuery() {
        // A search with all defaults is accepted and writes one log line naming the report and the
        // form id.
        assertNull(form.search().getRefused());
        assertEquals(Arrays.asList("log: 在制品差异汇总报表查询 | 在制品差异汇总表查询成功。 | sca_wipdiffsumrpt"), shown());
        form.set("period", null);
        // Clearing the period makes the search refuse with the required-field message, which is
        // also shown as a tip.
        assertEquals("有必填内容未填写。", form.search().getRefused());
        assertEquals(Arrays.asList("tip: 有必填内容未填写。"), shown());
    }

    @Test
    void wds11_detailSwitchChangesTheColumns() {
        // Without details the grid has a single diff column; the detail switch replaces it with
        // stdqty and totalqty.
        assertEquals(Arrays.asList("costcenter", "costobject", "diff"), form.search().getKeys());
        form.set("isshowdetail", true);
        assertEquals(Arrays.asList("costcenter", "costobject", "stdqty", "totalqty"), form.search().getKeys());
        // Visible column 3 is totalqty, so its caption is checked after the switch.
        assertEquals("实际用量", form.getLastResult().getVisibleColumns().get(3).getCaption().getLocaleValue());
    }

    @Test
    void wds12_noRowSourceGivesAnEmptyGrid() {
        // An accepted search in this scenario still returns no rows.
        assertTrue(form.search().getRows().isEmpty());
    }
}
