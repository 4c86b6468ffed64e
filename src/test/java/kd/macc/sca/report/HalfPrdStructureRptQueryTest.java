/*
 * Drives the half-finished product structure report form through a shared form session. Each test
 * starts from the header set in openForm, changes filters with form.set, runs a search and
 * compares chosen cells of every row, joined with "|", against expected lists. The search helper
 * also stores the latest result in the rows field, so checks on a row's column set must come after
 * a search. Later set calls build on earlier ones within a test, so each assertion sees every
 * filter set before it.
 */
package kd.macc.sca.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Jobs HPS-1..8 of the half-finished product structure report (row source HalfPrdStructureRptQuery,
 * form sca_halfprdstructrpt, data example/data/halfprd.json): org 100, book 1001, periods 2024-01..02.
 */
class HalfPrdStructureRptQueryTest extends ReportTestBase {

    /**
     * Holds the rows of the most recent search; hps5 and hps8 read the first row's values from it
     * after calling search.
     */
    private DynamicObjectCollection rows;

    @BeforeEach
    void openForm() throws IOException {
        // Every test starts from org 100, book 1001, currency 1 and periods 202401 to 202402, then
        // overrides single fields.
        open("halfprd.json");
        form.set("org", 100L);
        form.set("costaccount", 1001L);
        form.set("currency", 1L);
        form.set("beginperiod", 202401L);
        form.set("endperiod", 202402L);
    }

    /** Searches; each row as "k1|k2|..." (decimals without trailing zeros), only rows whose first key is not "0" when skipZero. */
    private List<String> search(boolean skipZero, String... keys) {
        rows = form.search().getRows();
        List<String> out = new ArrayList<>();
        for (DynamicObject row : rows) {
            List<String> cells = new ArrayList<>();
            for (String k : keys) {
                Object v = row.get(k);
                // BigDecimal cells are normalised so that 500.00 and 500 both read "500";
                // toPlainString avoids exponent form, e.g. 1E+3 reads "1000". Any other value goes
                // through String.valueOf, so a null cell reads "null".
                cells.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v));
            }
            // Only the first requested key is tested, so callers that pass skipZero must put a key
            // first that is "0" on summary rows, as product is in hps2 and hps4.
            if (!skipZero || !"0".equals(cells.get(0))) {
                out.add(String.join("|", cells));
            }
        }
        return out;
    }

    @Test
    void hps1_filtersOnHeaderAndEntries() {
        // Display level 2 with investment org 100 and product 3402 keeps that product's header
        // row, its two component rows and two rows whose product is 0.
        form.set("displaylevel", 2);
        form.set("headinveorg", Arrays.asList(100L));
        form.set("mulproduct", Arrays.asList(3402L));
        assertEquals(Arrays.asList("3402|", "3402|3402@3404", "3402|3402@3406", "0|", "0|"), search(false, "product", "treepath"));
        // mulmaterial wins over the chosen types (3102 would give 3404); query "B": leaf entries only; level <= 2
        form.set("headinveorg", Arrays.asList(300L));
        form.set("mulproduct", Collections.emptyList());
        form.set("mulmaterialtype", Arrays.asList(3102L));
        form.set("mulmaterial", Arrays.asList(3405L, 3403L));
        form.set("query", "B");
        // Per period the header row comes first, then its matching leaf entries, then a row with
        // an empty path; a single row with period 0 closes the list.
        assertEquals(Arrays.asList("202401|", "202401|3401@3403@3403", "202401|3401@3403@3405", "202401|", "202402|",
                "202402|3401@3403@3405", "202402|", "0|"), search(false, "period", "treepath"));
    }

    @Test
    void hps2_productRowsAndEmptyResult() {
        // With no display level set only product-level rows come back, and skipZero drops the rows
        // with product 0, leaving three product/period rows; in each one amount equals
        // totalamount, e.g. 1100 for 3401 in period 2.
        assertEquals(Arrays.asList("3402|2024年1期|A|1||1|1|500|500|0|物料|0|产品级|产品级|3402|3104|3301",
                "3401|2024年1期|A|1||1|1|1000|1000|0|物料|0|产品级|产品级|3401|3104|3301",
                "3401|2024年2期|A|1||1|1|1100|1100|0|物料|0|产品级|产品级|3401|3104|3301"),
                search(true, "product", "periodname", "colour", "sort", "treepath", "qty", "headqty", "amount", "totalamount",
                        "element", "elementname", "subelement", "subelementname", "level", "entrymaterial",
                        "entrymaterialtype", "baseunit"));
        // Org 400 has no data, so the result is empty, without even summary rows.
        form.set("org", 400L);
        assertEquals(Collections.emptyList(), search(false, "product"));
    }

    @Test
    void hps3_componentRowsWithDashedLevels() {
        form.set("displaylevel", 3);
        List<String> h1 = new ArrayList<>();
        for (String line : search(false, "colour", "period", "product", "treepath", "level", "elementname", "subelementname",
                "entrymaterial", "entrymaterialtype", "qty", "amount", "sort")) {
            // Only colour B rows of product 3401 in 202401 are kept, and the prefix is cut off so
            // the expected lines start at treepath.
            if (line.startsWith("B|202401|3401|")) {
                h1.add(line.substring("B|202401|3401|".length()));
            }
        }
        // The level cell puts one dash per depth before the number, so depth 3 reads "---3";
        // treepath joins material ids with "@" from the product downwards.
        assertEquals(Arrays.asList("3401@3403|-1|材料|原材料|3403|3103|2|700|1",
                "3401@3403@3403|--2|人工|直接人工|3403|3103|0|300|1",
                "3401@3403@3405|--2|材料|原材料|3405|3101|3|50|1",
                "3401@3403@3406|--2|材料|原材料|3406|3101|1|150|1",
                "3401@3403@3407|--2|材料|原材料|3407|3103|2|500|1",
                "3401@3403@3407@3404|---3|材料|原材料|3404|3102|4|400|1",
                "3401@3403@3407@3405|---3|材料|原材料|3405|3101|8|100|1"), h1);
    }

    @Test
    void hps4_regroupsUnderTheChosenStandard() {
        form.set("displaylevel", 1);
        form.set("materialgrpstd", 7301L);
        // only materials classified under 7301 pass (3408 does not); unclassified product 3402 gets 0
        assertEquals(Arrays.asList("3402||0", "3402|3402@3404|3202", "3402|3402@3406|3203", "3401||3201",
                "3401|3401@3403|3201", "3401||3201", "3401|3401@3403|3201", "3401|3401@3406|3203"),
                search(true, "product", "treepath", "entrymaterialtype"));
        // group A takes its descendant A.01 (3404) along
        form.set("mulmaterialtype", Arrays.asList(3201L));
        assertEquals(Arrays.asList("3402|", "3402|3402@3404", "3401|", "3401|3401@3403", "3401|", "3401|3401@3403"),
                search(true, "product", "treepath"));
        // the system standard keeps the material's own group
        form.set("mulmaterialtype", Collections.emptyList());
        form.set("materialgrpstd", 730148448254487552L);
        // containsAll pins just these two rows, so other rows of the result may change without
        // failing this check.
        assertTrue(search(true, "product", "treepath", "entrymaterialtype").containsAll(
                Arrays.asList("3402||3104", "3401|3401@3408|3101")));
    }

    @Test
    void hps5_onlyMaterialTypeRollsUpByType() {
        form.set("displaylevel", 3);
        form.set("onlymaterialtype", true);
        List<String> h1 = new ArrayList<>();
        for (String line : search(false, "colour", "period", "treepath", "level", "elementname", "entrymaterialtype", "qty", "amount")) {
            // The "3401@" prefix matches only component rows of product 3401; its header row has
            // an empty path and is excluded.
            if (line.startsWith("B|202401|3401@")) {
                h1.add(line.substring("B|202401|".length()));
            }
        }
        // Paths hold material type ids here, and entries of the same type under one parent merge:
        // the two 3101 entries at depth 2 (qty 3 amount 50 and qty 1 amount 150 in hps3) become
        // qty 4 amount 200.
        assertEquals(Arrays.asList("3401@3103|-1|材料|3103|2|700", "3401@3103|--2|人工|3103|0|300",
                "3401@3103@3101|--2|材料|3101|4|200", "3401@3103@3103|--2|材料|3103|2|500",
                "3401@3103@3103@3101|---3|材料|3101|8|100", "3401@3103@3103@3102|---3|材料|3102|4|400"), h1);
        // In this mode the first row carries 25 values and has no entrymaterial property at all.
        assertEquals(25, rows.get(0).getValues().size());
        assertFalse(rows.get(0).containsProperty("entrymaterial"));
    }

    @Test
    void hps6_periodSubtotalsAndOrgTotals() {
        // Clearing org and book widens the search to orgs 100 and 200.
        form.set("org", null);
        form.set("costaccount", null);
        List<String> sums = new ArrayList<>();
        for (String line : search(false, "product", "periodname", "org", "period", "amount", "sort", "colour", "qty", "level",
                "productnumber", "entrymaterialtype")) {
            // Summary rows have product 0; dropping the "0|" prefix and sorting makes the check
            // independent of row order.
            if (line.startsWith("0|")) {
                sums.add(line.substring(2));
            }
        }
        Collections.sort(sums);
        // Each org total is the sum of its period subtotals: org 100 gives 1500 + 1100 = 2600, org
        // 200 has only 250; sort is 1 on subtotals and 2 on totals.
        assertEquals(Arrays.asList("合计|100|0|2600|2|A|0|||0", "合计|200|0|250|2|A|0|||0", "小计|100|202401|1500|1|A|0|||0",
                "小计|100|202402|1100|1|A|0|||0", "小计|200|202401|250|1|A|0|||0"), sums);
    }

    @Test
    void hps7_levelZeroGivesProductsAndTotalsOnlyWithTheCurrency() {
        // At the default display level only product rows, a subtotal after each period and one
        // final total appear, and every row carries entrycurrency 1.
        assertEquals(Arrays.asList("2024年1期|P-200|A|1", "2024年1期|P-100|A|1", "小计||A|1", "2024年2期|P-100|A|1", "小计||A|1", "合计||A|1"),
                search(false, "periodname", "productnumber", "colour", "entrycurrency"));
    }

    @Test
    void hps8_levelNonZeroAddsComponentsAndCurrency() {
        form.set("displaylevel", 1);
        // Level 1 puts each product's component rows, identified by treepath, right after its
        // product row; subtotal and total rows keep an empty path.
        assertEquals(Arrays.asList("2024年1期|P-200||1", "2024年1期|P-200|3402@3404|1", "2024年1期|P-200|3402@3406|1",
                "2024年1期|P-100||1", "2024年1期|P-100|3401@3403|1", "小计|||1", "2024年2期|P-100||1",
                "2024年2期|P-100|3401@3403|1", "2024年2期|P-100|3401@3406|1", "2024年2期|P-100|3401@3408|1", "小计|||1", "合计|||1"),
                search(false, "periodname", "productnumber", "treepath", "entrycurrency"));
        // With components shown, the first row carries 29 values.
        assertEquals(29, rows.get(0).getValues().size());
    }
}
