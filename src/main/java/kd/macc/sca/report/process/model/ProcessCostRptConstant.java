/*
 * Shared string constants for report filter keys and dataset column names. Because they are
 * interface fields, each is implicitly public, static and final.
 */
package kd.macc.sca.report.process.model;

import java.util.Arrays;
import java.util.List;

/**
 * @Description 工序成本报表常量
 */
public interface ProcessCostRptConstant {
    String ORG = "org";
    //生产组织
    String MANUORG = "fmanuorg";
    //成本核算主体
    String COSTACCOUNT = "costaccount";
    //币别
    String CURRENCY = "currency";
    //起始期间
    String STARTPERIOD = "startperiod";
    //截止期间
    String ENDPERIOD = "endperiod";
    //成本中心
    String FCOSTCENTER = "fcostcenter";
    //成本对象
    String FCOSTOBJECT = "fcostobject";
    //产品
    String PRODUCT = "fproduct";
    //物料
    String MATERIALS = "materials";
    //生产状态
    String FBIZSTATUS = "fbizstatus";
    //物料分组标准
    String MATERIALGRPSTD = "materialgrpstd";
    //物料分组
    String MULMATERIALGROUP = "mulmaterialgroup";
    //数据来源
    String DATASRC = "datasrc";

    /**
     * Arrays.asList gives a fixed-size list, so elements can be replaced but not added or removed.
     * It includes materialnum, the column the row map function blanks when it is null.
     */
    List<String> materialField = Arrays.asList("material", "materialnum", "auxpty", "unit", "version", "matproject",
        "mattracknumber", "matconfiguredcode", "matlot");

    /**
     * Includes pccurrqty, pccarryqty, pcendqty and pcendstdqty, the quantity columns that the row
     * map function merges in detail mode.
     */
    List<String> qtyField = Arrays.asList("pcstartqty", "pccurrqty", "pccomqty", "pcstockqty", "pcendqty",
        "pcendstdqty", "pccarryqty", "pcstockdiffqty", "pcdiffqty");

    /**
     * Short prefixes for the start, current, end, completed and total stages.
     */
    String PRE_START = "start";
    String PRE_CUR = "curr";
    String PRE_END = "end";
    String PRE_COM = "comp";
    String PRE_TOTAL = "total";

}
