package kd.macc.sca.report.restore.model;

import java.util.Arrays;
import java.util.List;

/**
 * 采购差异分摊流水报表常量: the key columns that need the material column, the quantity columns
 * (shown in the unit of the row's material) and, per difference type code, the five columns of
 * that type (期初在产品 start, 本期投入 curr, 本期差异转出 comp, 期末在产品 end, 累计差异转出 total)
 * that the report drops when the type is not chosen. The names are those of the report config
 * (forms/sca_purdiffallocrpt.json).
 */
public interface PurDiffAllocRptConstant {

    /**
     * Key columns that only make sense per material: choosing one of them without material adds
     * material to the summary keys.
     */
    List<String> materialField = Arrays.asList("material", "materialnum", "unit");

    /**
     * Quantity columns of the five stages; they take their measure unit from the "unit" column.
     */
    List<String> qtyField = Arrays.asList("startqty", "currqty", "compqty", "endqty", "totalqty");

    /**
     * Difference type P: its columns, dropped when P is not among the chosen types.
     */
    List<String> diffTypes_P_Hide = Arrays.asList("startdiffqty", "currdiffqty", "compdiffqty",
        "enddiffqty", "totaldiffqty");

    /**
     * Difference type Q: its columns, dropped when Q is not among the chosen types.
     */
    List<String> diffTypes_Q_Hide = Arrays.asList("startmadediff", "currmadediff", "compmadediff",
        "endmadediff", "totalmadediff");

    /**
     * Difference type S: its columns, dropped when S is not among the chosen types.
     */
    List<String> diffTypes_S_Hide = Arrays.asList("startmadeupamt", "currmadeupamt", "compmadeupamt",
        "endmadeupamt", "totalmadeupamt");

    /**
     * Difference type R: its columns, dropped when R is not among the chosen types.
     */
    List<String> diffTypes_R_Hide = Arrays.asList("startunjoindiffamt", "currunjoindiffamt", "compunjoindiffamt",
        "endunjoindiffamt", "totalunjoindiffamt");

    /**
     * Difference type M: its columns, dropped when M is not among the chosen types.
     */
    List<String> diffTypes_M_Hide = Arrays.asList("startstdcostupamt", "currstdcostupamt", "compstdcostupamt",
        "endstdcostupamt", "totalstdcostupamt");

    /**
     * Difference type G: its columns, dropped when G is not among the chosen types.
     */
    List<String> diffTypes_G_Hide = Arrays.asList("startorddiff", "currorddiff", "comporddiff",
        "endorddiff", "totalorddiff");

    /**
     * Difference type H: its columns, dropped when H is not among the chosen types.
     */
    List<String> diffTypes_H_Hide = Arrays.asList("startinvoicediff", "currinvoicediff", "compinvoicediff",
        "endinvoicediff", "totalinvoicediff");

    /**
     * Difference type K: its columns, dropped when K is not among the chosen types.
     */
    List<String> diffTypes_K_Hide = Arrays.asList("startfeediff", "currfeediff", "compfeediff",
        "endfeediff", "totalfeediff");

    /**
     * Difference type C: its columns, dropped when C is not among the chosen types.
     */
    List<String> diffTypes_C_Hide = Arrays.asList("startfalldiff", "currfalldiff", "compfalldiff",
        "endfalldiff", "totalfalldiff");

    /**
     * Difference type T: its columns, dropped when T is not among the chosen types.
     */
    List<String> diffTypes_T_Hide = Arrays.asList("startotherdiff", "currotherdiff", "compotherdiff",
        "endotherdiff", "totalotherdiff");

    /**
     * Difference type X: its columns, dropped when X is not among the chosen types.
     */
    List<String> diffTypes_X_Hide = Arrays.asList("startreservediffx", "currreservediffx", "compreservediffx",
        "endreservediffx", "totalreservediffx");

    /**
     * Difference type W: its columns, dropped when W is not among the chosen types.
     */
    List<String> diffTypes_W_Hide = Arrays.asList("startreservediffw", "currreservediffw", "compreservediffw",
        "endreservediffw", "totalreservediffw");

    /**
     * Difference type Y: its columns, dropped when Y is not among the chosen types.
     */
    List<String> diffTypes_Y_Hide = Arrays.asList("startreservediffy", "currreservediffy", "compreservediffy",
        "endreservediffy", "totalreservediffy");
}
