/*
 * Scripts the work-in-process report form through a stub session opened from the wip.json scenario
 * before each test. It checks listener registration, defaults that depend on the login org, book
 * and period changes after an org or book change, bill numbers cleared by a bill type change, F7
 * narrowing and refusal, the order in which search checks its required fields, and bill number
 * picking. Unlike the summary form, the period here is a single value such as "2024-02", and
 * cleared fields read back as "null".
 */
package kd.macc.sca.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.stub.FormSession;

/** Jobs WIP-1..9 of the work-in-process report form. */
class WipRptPluginTest extends ReportTestBase {

    /**
     * A fresh form for each test keeps earlier field changes and shown tips out of the next test.
     */
    @BeforeEach
    void openForm() throws IOException {
        open("wip.json");
    }

    @Test
    void wip1_registersF7AndClickListeners() {
        Object plugin = form.getPlugins().get(0);
        for (String key : Arrays.asList("costaccount", "org", "period")) {
            assertTrue(((BasedataEdit) form.getView().getControl(key)).getBeforeF7SelectListeners().contains(plugin), key);
        }
        // The bill type combo must carry the plugin as a click listener as well as the bill number
        // text.
        assertTrue(((ComboEdit) form.getView().getControl("srcbilltype")).getClickListeners().contains(plugin));
        assertTrue(((TextEdit) form.getView().getControl("probillno")).getClickListeners().contains(plugin));
    }

    @Test
    void wip2_openFillsDefaultsFromTheLoginOrgOnlyWhenItIsAnAccountingOrg() {
        assertEquals(Arrays.asList("ORG-A", "BK-A1", "CNY", "2024-02"),
                Arrays.asList(value("org"), value("costaccount"), value("currency"), value("period")));
        // Opening again under login org 300 leaves org, book and period unset.
        reopenAs(300L, "sca_wiprpt");
        assertEquals(Arrays.asList("null", "null", "null"), Arrays.asList(value("org"), value("costaccount"), value("period")));
    }

    @Test
    void wip3_orgChangeTakesTheOrgsDefaultBookOrClearsBookAndPeriod() {
        // Org 200 brings its own book BK-B1 together with its currency and period.
        form.set("org", 200L);
        assertEquals(Arrays.asList("BK-B1", "CNY", "2024-02"), Arrays.asList(value("costaccount"), value("currency"), value("period")));
        // Org 400 gets no book, and the currency and period are cleared along with it.
        form.set("org", 400L);
        assertEquals(Arrays.asList("null", "null", "null"), Arrays.asList(value("costaccount"), value("currency"), value("period")));
    }

    @Test
    void wip4_costAccountChangeSetsCurrencyAndCurrentPeriod() {
        // Book 1002 sets its currency and its current period 2024-01.
        form.set("costaccount", 1002L);
        assertEquals(Arrays.asList("CNY", "2024-01"), Arrays.asList(value("currency"), value("period")));
        // Clearing the book nulls the currency but keeps the period 2024-01; the update check form
        // clears both.
        form.set("costaccount", null);
        assertEquals(Arrays.asList("null", "2024-01"), Arrays.asList(value("currency"), value("period")));
    }

    @Test
    void wip5_billTypeChangeClearsTheBillNumbers() {
        form.set("probillno", "MO-001");
        // Changing the bill type sets the bill numbers to null, not to "".
        form.set("srcbilltype", "WPB");
        assertEquals("null", value("probillno"));
    }

    @Test
    void wip6_f7ListsAreNarrowedOrRefused() {
        assertEquals(Arrays.asList(100L, 200L), ids(form.f7("org").getRows()));
        assertEquals(Arrays.asList(1001L), ids(form.f7("costaccount").getRows()));
        assertEquals(Arrays.asList(202401L, 202402L, 202403L), ids(form.f7("period").getRows()));
        form.set("costaccount", null);
        // With only the book cleared, the period F7 is refused with the book tip.
        assertTrue(form.f7("period").isCancelled());
        assertEquals(Arrays.asList("tip: 请先选择成本账簿。"), shown());
        // Once the org is cleared, the book and period F7s are both refused with the org tip, so
        // the org check comes before the book check.
        form.set("org", null);
        assertTrue(form.f7("costaccount").isCancelled());
        assertTrue(form.f7("period").isCancelled());
        assertEquals(Arrays.asList("tip: 请先选择核算组织。", "tip: 请先选择核算组织。"), shown());
    }

    @Test
    void wip7_searchNamesTheFirstMissingField() {
        // The accepted search has four result columns, read from the last result.
        assertNull(form.search().getRefused());
        assertEquals(Arrays.asList("probillno", "material", "qty", "amount"), form.getLastResult().getKeys());
        // Fields are cleared from the last check to the first, so each refusal names the earliest
        // missing field: org, then book, period, trade type and finally currency.
        form.set("currency", null);
        assertEquals("成本账簿未维护币种。", form.search().getRefused());
        form.set("bustype", null);
        assertEquals("请先选择交易类型。", form.search().getRefused());
        form.set("period", null);
        assertEquals("请先选择期间", form.search().getRefused());
        form.set("costaccount", null);
        assertEquals("请先选择成本账簿。", form.search().getRefused());
        form.set("org", null);
        assertEquals("请先选择核算组织。", form.search().getRefused());
    }

    @Test
    void wip8_billNumberClickOpensTheOrdersOfTheBillType() {
        // Bill type WPB opens the om_mftorder list, limited here to order 8001.
        form.set("srcbilltype", "WPB");
        form.click("probillno");
        assertEquals("om_mftorder", form.getView().getLastShown().getFormId());
        assertEquals(Arrays.asList(8001L), listed());
        // An empty bill type and then a missing org give two tips, checked at positions 1 and 2 of
        // shown().
        form.set("srcbilltype", "");
        form.click("probillno");
        form.set("org", null);
        form.click("probillno");
        assertEquals(Arrays.asList("tip: 请选择工单类型。", "tip: 请先选择核算组织。"), shown().subList(1, 3));
    }

    @Test
    void wip9_pickedOrdersAreWrittenBackJoined() {
        FormSession f = form;
        f.click("probillno");
        // Three picks are joined with ';' in the order picked.
        f.pick(7001L, 7002L, 7003L);
        assertEquals("MO-001;MO-002;MO-003", value("probillno"));
    }
}
