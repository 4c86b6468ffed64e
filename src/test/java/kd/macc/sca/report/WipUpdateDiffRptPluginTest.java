/*
 * Scripts the production order WIP update check form, opened fresh from the wipupdatediff.json
 * scenario before each test. It checks listeners, defaults from the login org, what an org or book
 * change resets, F7 narrowing and refusal, the order of search checks and the bill number list and
 * pick. Cleared single fields read back as "null", while the bill number text reads back as "".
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
import kd.bos.form.field.TextEdit;

/** Jobs WUD-1..8 of the production order WIP update check form. */
class WipUpdateDiffRptPluginTest extends ReportTestBase {

    @BeforeEach
    void openForm() throws IOException {
        open("wipupdatediff.json");
    }

    @Test
    void wud1_registersListeners() {
        Object plugin = form.getPlugins().get(0);
        // Only the bill number text gets a click listener; the three basedata fields get F7
        // listeners.
        assertTrue(((TextEdit) form.getView().getControl("pombillno")).getClickListeners().contains(plugin));
        for (String key : Arrays.asList("costaccount", "org", "period")) {
            assertTrue(((BasedataEdit) form.getView().getControl(key)).getBeforeF7SelectListeners().contains(plugin), key);
        }
    }

    @Test
    void wud2_openTakesTheLoginOrgAndItsDefaults() {
        // On open the bill numbers are "" while org, book, currency and period take the login
        // org's defaults.
        assertEquals(Arrays.asList("ORG-A", "BK-A1", "CNY", "2024-02", ""),
                Arrays.asList(value("org"), value("costaccount"), value("currency"), value("period"), value("pombillno")));
        // Under login org 300 the org, book and currency stay unset.
        reopenAs(300L, "sca_wipupdatediffrpt");
        assertEquals(Arrays.asList("null", "null", "null"), Arrays.asList(value("org"), value("costaccount"), value("currency")));
    }

    @Test
    void wud3_orgChangeClearsBillsAndResetsTheBook() {
        form.set("pombillno", "MO-001");
        // Switching to org 200 empties the bills and takes that org's book BK-B1 and period
        // 2024-02.
        form.set("org", 200L);
        assertEquals(Arrays.asList("", "BK-B1", "2024-02"), Arrays.asList(value("pombillno"), value("costaccount"), value("period")));
        // Org 400 has no book, so currency and period go too.
        form.set("org", 400L);
        assertEquals(Arrays.asList("null", "null", "null"), Arrays.asList(value("costaccount"), value("currency"), value("period")));
        // Going back to org 100 and then clearing the org ends with book, currency and period
        // cleared as well.
        form.set("org", 100L);
        form.set("org", null);
        assertEquals(Arrays.asList("null", "null", "null"), Arrays.asList(value("costaccount"), value("currency"), value("period")));
    }

    @Test
    void wud4_costAccountChangeSetsCurrencyAndPeriod() {
        form.set("costaccount", 1002L);
        assertEquals(Arrays.asList("CNY", "2024-01"), Arrays.asList(value("currency"), value("period")));
        // Clearing the book clears both currency and period here, unlike on the WIP report form.
        form.set("costaccount", null);
        assertEquals(Arrays.asList("null", "null"), Arrays.asList(value("currency"), value("period")));
    }

    @Test
    void wud5_f7ListsAreNarrowedOrRefused() {
        assertEquals(Arrays.asList(100L, 200L), ids(form.f7("org").getRows()));
        assertEquals(Arrays.asList(1001L), ids(form.f7("costaccount").getRows()));
        assertEquals(Arrays.asList(202401L, 202402L, 202403L), ids(form.f7("period").getRows()));
        form.set("costaccount", null);
        assertTrue(form.f7("period").isCancelled());
        form.set("org", null);
        assertTrue(form.f7("costaccount").isCancelled());
        // This form's book tip has its own wording, and the assertion must match it exactly.
        assertEquals(Arrays.asList("tip: 请选择成本账簿。", "tip: 请先选择核算组织。"), shown());
    }

    @Test
    void wud6_searchNamesTheFirstMissingField() {
        assertNull(form.search().getRefused());
        // Fields are cleared from the last check to the first; the checks run org, book, period,
        // currency, and there is no trade type check.
        form.set("currency", null);
        assertEquals("成本账簿未维护币种。", form.search().getRefused());
        form.set("period", null);
        assertEquals("请先选择期间", form.search().getRefused());
        form.set("costaccount", null);
        assertEquals("请选择成本账簿。", form.search().getRefused());
        form.set("org", null);
        assertEquals("请先选择核算组织。", form.search().getRefused());
    }

    @Test
    void wud7_billNumberClickListsTheOrgsReleasedOrders() {
        // The click opens pom_mftorder listing orders 7001 and 7002 of the current org.
        form.click("pombillno");
        assertEquals("pom_mftorder", form.getView().getLastShown().getFormId());
        assertEquals(Arrays.asList(7001L, 7002L), listed());
        form.set("org", null);
        form.click("pombillno");
        // Without an org the click is refused; the tip sits at index 1 of shown().
        assertEquals("tip: 请先选择核算组织。", shown().get(1));
    }

    @Test
    void wud8_pickedOrdersAreWrittenBackJoined() {
        form.click("pombillno");
        // A single pick is written back without any separator.
        form.pick(7002L);
        assertEquals("MO-002", value("pombillno"));
    }
}
