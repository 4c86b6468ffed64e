/*
 * Checks the rows and columns that the process cost calculation report builds through its full
 * search pipeline, and three helpers of that report: the subtotal reduce function, the big-table
 * column filter and the period-type filter. openForm loads the processcost data and sets start
 * period 202401, so with the default end period the range runs from 202401 to 202402. The search
 * helper asserts the query was not refused before returning rows; distinct and nums flatten cells
 * for comparison, while cells and param come from ProcessCostCalRptPluginTest.
 */
package kd.macc.sca.report;

import static kd.macc.sca.report.ProcessCostCalRptPluginTest.cells;
import static kd.macc.sca.report.ProcessCostCalRptPluginTest.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.Job;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.stub.FormSession;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.ReportDataHandle;
import kd.macc.sca.report.process.ProcessCostCalRptPlugin;
import kd.macc.sca.report.process.handle.ProcessCostCalRptCalcSubTotalFunction;
import kd.macc.sca.report.process.query.ProcessCostCalRptSourceCf;

/**
 * Jobs PCC-15..19 (the rows: the framework's pipeline with ProcessCostCalRptSourceCf and
 * ProcessCostCalRptHandleSumRow) and HLP-4, HLP-6, HLP-9 of the process cost calculation report.
 */
class ProcessCostCalRptRowsTest extends ReportTestBase {

    @BeforeEach
    void openForm() throws IOException {
        open("processcost.json");
        form.set("startperiod", 202401L);
    }

    private List<DynamicObject> search() {
        FormSession.SearchResult r = form.search();
        assertNull(r.getRefused());
        return r.getRows();
    }

    private static List<String> distinct(List<String> cells) {
        List<String> out = new ArrayList<>();
        // Keeps first occurrences in order and skips blank cells, which merging and summary rows
        // leave empty; e.g. [CO-101, "", CO-101] gives [CO-101].
        cells.stream().filter(c -> !c.isEmpty() && !out.contains(c)).forEach(out::add);
        return out;
    }

    @Test
    void pcc15_fixedFiltersRestrictTheCalcResults() {
        form.set("fcostobject", Arrays.asList(5102L));
        assertEquals(Arrays.asList("CO-102"), distinct(cells(search(), "costobjectnum")));
        // The chosen cost object ids also travel in the query parameter.
        assertEquals(Arrays.asList(5102L), param(form).getCostobjectIds());
        form.set("fbizstatus", "A");
        assertEquals(Arrays.asList("CO-101"), distinct(cells(search(), "costobjectnum")));
        // "ALL" lifts the status filter, so the product filter alone picks CO-102.
        form.set("fbizstatus", "ALL");
        form.set("fproduct", Arrays.asList(9002L));
        assertEquals(Arrays.asList("CO-102"), distinct(cells(search(), "costobjectnum")));
        // Moving the start to 202402 leaves rows of that period only.
        form.set("startperiod", 202402L);
        form.set("fproduct", Arrays.asList(9001L));
        assertEquals(Arrays.asList("202402"), distinct(cells(search(), "period")));
    }

    @Test
    void pcc16_unabsorbedBlockOnlyWhenAsked() {
        // Without unabsorbed differences the first row's current amount is 2500; turning them on
        // raises it to 2650, that is 150 more.
        assertEquals("2500", cells(search(), "pccurramt").get(0));
        assertTrue(shown().contains("info: 处理数据块数据"));
        form.set("displayunabsorbdiff", true);
        assertEquals("2650", cells(search(), "pccurramt").get(0));
        // With element among the key columns the first row has datatype 1 and the next ones
        // datatype 3, one per element.
        form.set("showkeycols", "costobject,element,");
        List<DynamicObject> rows = search();
        assertEquals(Arrays.asList("1", "3", "3", "3"), cells(rows, "datatype").subList(0, 4));
        assertEquals(Arrays.asList("", "E-LAB", "E-MAT", "E-MFG"), cells(rows, "elementnum").subList(0, 4));
    }

    @Test
    void pcc17_hlp9_columnGroupsHiddenColumnsAndQuantityColumns() {
        search();
        List<String> top = new ArrayList<>();
        List<String> hidden = new ArrayList<>();
        // The column layout is read from the last result after a search; the six process-cost
        // groups come last, in this order.
        for (AbstractReportColumn c : form.getLastResult().getColumns()) {
            top.add(c.getFieldKey());
            if (c instanceof ReportColumn && ((ReportColumn) c).isHide()) {
                hidden.add(c.getFieldKey());
            }
        }
        assertEquals(Arrays.asList("pcstart", "pccurr", "pccarry", "pccom", "pcstock", "pcendterm"),
                top.subList(top.size() - 6, top.size()));
        assertTrue(hidden.containsAll(
                Arrays.asList("currency", "datasrc", "isunallocdiff", "startprice", "endprice", "pcmcomamt")));
        // The completion group has a quantity column bound to unit and an amount column bound to
        // currency; the unbound side is null and reads "null" in the joined string.
        ReportColumnGroup com = (ReportColumnGroup) form.getLastResult().getColumns().get(top.indexOf("pccom"));
        List<String> children = new ArrayList<>();
        for (AbstractReportColumn c : com.getChildren()) {
            ReportColumn rc = (ReportColumn) c;
            children.add(String.join(":", rc.getFieldKey(), rc.getFieldType(), rc.getMeasureUnitField(), rc.getCurrencyField()));
        }
        assertEquals(Arrays.asList("pccomqty:qty:unit:null", "pccomamt:amount:null:currency"), children);
        // The first nine keys are the row identity columns followed by the first quantity column.
        assertEquals(Arrays.asList("datatype", "period", "manuorgnum", "costcenternum", "costobjectnum", "oprno",
                "processsnum", "workcenternum", "pcstartqty"), form.getLastResult().getKeys().subList(0, 9));
    }

    @Test
    void pcc18_processRowsTakeProductQuantitiesAndGroups() {
        // For period 202401 the first row sums the amounts of the rows below, 500 + 2000 = 2500,
        // while its quantity 80 is not 40 + 160, matching the test name's claim that process rows
        // take product quantities.
        form.set("endperiod", 202401L);
        form.set("showkeycols", "costobject,material,");
        List<DynamicObject> rows = search();
        assertEquals(Arrays.asList("1", "3", "3"), cells(rows, "datatype").subList(0, 3));
        assertEquals(Arrays.asList("80", "40", "160"), cells(rows, "pccomqty").subList(0, 3));
        assertEquals(Arrays.asList("2500", "500", "2000"), cells(rows, "pccurramt").subList(0, 3));
        assertEquals(Arrays.asList("", "RT-P001-0010", "RT-P001-0010"), cells(rows, "processsnum").subList(0, 3));
        assertEquals(Arrays.asList("", "9", "11"), cells(rows, "unit").subList(0, 3));
        form.set("showkeycols", "costobject,materialgroup,");
        // Grouping by material group yields only group 01; filtering on group 9502 then leaves no
        // rows at all.
        assertEquals(Arrays.asList("01"), distinct(cells(search(), "materialgroupnum")));
        form.set("mulmaterialgroup", Arrays.asList(9502L));
        assertTrue(search().isEmpty());
    }

    @Test
    void pcc19_subtotalsTotalAndOrder() {
        form.set("endperiod", 202402L);
        List<DynamicObject> rows = search();
        // Process rows have datatype 1, a cost object subtotal follows as 2, then rows typed 4, 5
        // and 6, and a single row typed 7 ends the list.
        assertEquals(Arrays.asList("1", "1", "2", "4", "5", "6", "1", "1", "2", "1", "1", "2", "4", "5", "6", "7"),
                cells(rows, "datatype"));
        assertEquals(Arrays.asList("0010", "0020", "", "", "", "", "0010", "0020"), cells(rows, "oprno").subList(0, 8));
        // cost object subtotal: quantities of the product (calc result entries), amounts of its processes
        assertEquals("CO-101", rows.get(8).get("costobjectnum"));
        assertEquals(Arrays.asList("10", "60", "65", "5", "820", "410"),
                nums(rows.get(8), "pcstartqty", "pccurrqty", "pcstockqty", "pcendqty", "pcstartamt", "pcendamt"));
        // The last row, datatype 7, is the grand total.
        assertEquals(Arrays.asList("185", "5530", "160", "5120", "15", "1230"),
                nums(rows.get(15), "pccurrqty", "pccurramt", "pcstockqty", "pcstockamt", "pcendqty", "pcendamt"));
    }

    private static List<String> nums(DynamicObject row, String... keys) {
        List<String> out = new ArrayList<>();
        for (String key : keys) {
            // Going through String.valueOf lets any numeric cell type compare the same way after
            // trailing zeros are stripped.
            out.add(new BigDecimal(String.valueOf(row.get(key))).stripTrailingZeros().toPlainString());
        }
        return out;
    }

    @Test
    void hlp4_subtotalFunctionSumsIntoTheSummaryRowOrAZeroedCopy() {
        RowMeta meta = new RowMeta(new Field[] {new Field("costobject", DataType.LongType),
            new Field("datatype", DataType.StringType), new Field("pcstartamt", DataType.BigDecimalType),
            new Field("pccurrqty", DataType.BigDecimalType), new Field("pccarryqty", DataType.BigDecimalType)});
        // Cost object 1 has a summary row (datatype 1) and two detail rows; cost object 2 has only
        // a detail row.
        List<Object[]> data = Arrays.asList(
                new Object[] {1L, "1", new BigDecimal("5"), new BigDecimal("7"), new BigDecimal("6")},
                new Object[] {1L, "3", new BigDecimal("10"), new BigDecimal("2"), new BigDecimal("2")},
                new Object[] {1L, "3", new BigDecimal("20"), new BigDecimal("3"), new BigDecimal("3")},
                new Object[] {2L, "3", new BigDecimal("4"), new BigDecimal("1"), new BigDecimal("1")});
        HashSet<String> qtyCols = new HashSet<>(Arrays.asList("pcstartamt", "pccurrqty", "pccarryqty"));
        DataSet ds = new Job().fromInput(new DataSetInput(Algo.create("t").createDataSet(data.iterator(), meta)))
                .groupBy(new String[] {"costobject"})
                .reduceGroup(new ProcessCostCalRptCalcSubTotalFunction(qtyCols))
                .toDataSet();
        List<String> out = new ArrayList<>();
        for (Row r : ds) {
            out.add(r.get(0) + "/" + r.get(1) + "/" + r.getBigDecimal(2) + "/" + r.getBigDecimal(3) + "/" + r.getBigDecimal(4));
        }
        // For group 1 the details come first, then the summary with pcstartamt 5 + 10 + 20 = 35
        // while pccurrqty 7 and pccarryqty 6 keep its own values; group 2 has no summary, so its
        // detail is followed by a copy with pcstartamt 4 and both quantities 0.
        assertEquals(Arrays.asList("1/3/10/2/2", "1/3/20/3/3", "1/1/35/7/6", "2/3/4/1/1", "2/3/4/0/0"), out);
    }

    @Test
    void hlp6_bigTableColumnsInConfigOrderAndPeriodTypeFilter() {
        ReportConf conf = ReportDataHandle.loadReportConf("sca_processcostcalrpt");
        // A null predicate returns every big-table column in config order, and the plugin and the
        // source must agree on that list.
        List<String> cols = ProcessCostCalRptPlugin.filterBigtableCols(conf, null);
        assertEquals(cols, ProcessCostCalRptSourceCf.filterBigtableCols(conf, null));
        assertEquals(Arrays.asList("period", "manuorg", "manuorgnum"), cols.subList(0, 3));
        assertEquals(Arrays.asList("costobject"),
                ProcessCostCalRptPlugin.filterBigtableCols(conf, c -> c.getCol().equals("costobject")));
        // Three outcomes are covered: a single period type, no filter at all (null), and any
        // positive period type.
        assertEquals("periodtype in (1)", ProcessCostCalRptPlugin.getPeriodTypeFilter("sca", 100L, 1001L).toString());
        assertNull(ProcessCostCalRptPlugin.getPeriodTypeFilter("sca", 200L, 2001L));
        assertEquals("periodtype > 0", ProcessCostCalRptPlugin.getPeriodTypeFilter("sca", 400L, 1001L).toString());
    }
}
