/*
 * Carries a report's filter choices and display options: organizations, cost accounts, currency,
 * periods, cost centers, cost objects, products, material groups and materials, plus precision and
 * detail settings. It is a plain holder with no validation. Getters return the stored object
 * itself and setters store the reference they are given, so callers share any list, set or map
 * with it. An instance is kept as a field of the row map function, which declares its own
 * serialVersionUID. Any field added here should therefore be serializable.
 */
package kd.macc.sca.report.process.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProcessCostCalParam implements Serializable {


    private static final long serialVersionUID = 1L;
    /**
     * The id lists start as null, not empty, so readers must null-check them. The sets and the map
     * further down start empty instead.
     */
    private List<Long> orgIds = null;//成本组织
    private List<Long> manuorgIds = null; //生产组织
  //成本核算主体
    private List<Long> costaccountIds = null;
  //币别
    private Long currency = null;
    //金额精度
    private int amtprecision = 2;
    //单价精度(默认4位） 
    private int pricePrecision = 4;

    //起始期间
    private Long startperiod = null;
    //截止期间
    private Long endperiod = null;
    //期间列表
    private List<Long> periodIds = null;
    //成本中心
    private List<Long> costcenterIds = null;
    //生产状态
    private String bizstatus = null;
    //成本对象
    private List<Long> costobjectIds = null;
    //产品
    private List<Long> productIds = null;
    //物料分组标准
    private Long materialgrpstd;
    //物料分组
    private List<Long> matGroupIds = null;
    //物料
    private List<Long> materials = null;

    //是否是明细展示
    private boolean isShowDetail = false;
  //需要展示的明细成本项列表
    private Set<String> detailCols = new HashSet<>();
    //需要清空的字段列表
    private Set<String> needClearFields = new HashSet<>();
    /**
     * Starts null, unlike the neighbouring sets.
     */
    private List<String> allKeyCols = null;
    /**
     * Both difference-display flags default to false.
     */
    private boolean displayunabsorbdiff = false;
    private boolean displayUnallocDiff = false;

    //数据来源
    private String datasrc ;
    /**
     * Starts as an empty map with initial capacity 10. Keys and values are Long ids, and their
     * meaning is set by the callers.
     */
    private Map<Long, Set<Long>> periodYearMap = new HashMap<>(10);

    /**
     * Returns the stored list, so changes made by a caller show up here.
     */
    public List<Long> getOrgIds() {
        return orgIds;
    }

    /**
     * Stores the caller's list without copying it.
     */
    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public List<Long> getCostaccountIds() {
        return costaccountIds;
    }

    public void setCostaccountIds(List<Long> costaccountIds) {
        this.costaccountIds = costaccountIds;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public int getAmtprecision() {
        return amtprecision;
    }

    public void setAmtprecision(int amtprecision) {
        this.amtprecision = amtprecision;
    }

    public int getPricePrecision() {
        return pricePrecision;
    }

    public void setPricePrecision(int pricePrecision) {
        this.pricePrecision = pricePrecision;
    }

    public Long getStartperiod() {
        return startperiod;
    }

    public void setStartperiod(Long startperiod) {
        this.startperiod = startperiod;
    }

    public Long getEndperiod() {
        return endperiod;
    }

    public void setEndperiod(Long endperiod) {
        this.endperiod = endperiod;
    }

    public List<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(List<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public List<Long> getCostcenterIds() {
        return costcenterIds;
    }

    public void setCostcenterIds(List<Long> costcenterIds) {
        this.costcenterIds = costcenterIds;
    }

    public String getBizstatus() {
        return bizstatus;
    }

    public void setBizstatus(String bizstatus) {
        this.bizstatus = bizstatus;
    }

    public List<Long> getCostobjectIds() {
        return costobjectIds;
    }

    public void setCostobjectIds(List<Long> costobjectIds) {
        this.costobjectIds = costobjectIds;
    }

    public List<Long> getProductIds() {
        return productIds;
    }

    public void setProductIds(List<Long> productIds) {
        this.productIds = productIds;
    }

    public Long getMaterialgrpstd() {
        return materialgrpstd;
    }

    public void setMaterialgrpstd(Long materialgrpstd) {
        this.materialgrpstd = materialgrpstd;
    }

    public List<Long> getMatGroupIds() {
        return matGroupIds;
    }

    public void setMatGroupIds(List<Long> matGroupIds) {
        this.matGroupIds = matGroupIds;
    }

    public List<Long> getMaterials() {
        return materials;
    }

    public void setMaterials(List<Long> materials) {
        this.materials = materials;
    }

    public boolean isShowDetail() {
        return isShowDetail;
    }

    /**
     * The parameter name differs from the field name, so the assignment needs no this prefix.
     */
    public void setShowDetail(boolean showDetail) {
        isShowDetail = showDetail;
    }

    public Set<String> getDetailCols() {
        return detailCols;
    }

    /**
     * Passing null replaces the default empty set, so later reads would need a null-check.
     */
    public void setDetailCols(Set<String> detailCols) {
        this.detailCols = detailCols;
    }

    public Set<String> getNeedClearFields() {
        return needClearFields;
    }

    public void setNeedClearFields(Set<String> needClearFields) {
        this.needClearFields = needClearFields;
    }

    public List<String> getAllKeyCols() {
        return allKeyCols;
    }

    public void setAllKeyCols(List<String> allKeyCols) {
        this.allKeyCols = allKeyCols;
    }

    public boolean isDisplayunabsorbdiff() {
        return displayunabsorbdiff;
    }

    public void setDisplayunabsorbdiff(boolean displayunabsorbdiff) {
        this.displayunabsorbdiff = displayunabsorbdiff;
    }

    public boolean isDisplayUnallocDiff() {
        return displayUnallocDiff;
    }

    public void setDisplayUnallocDiff(boolean displayUnallocDiff) {
        this.displayUnallocDiff = displayUnallocDiff;
    }

    public Map<Long, Set<Long>> getPeriodYearMap() {
        return periodYearMap;
    }

    /**
     * Replaces the whole map, including the default one created with the field.
     */
    public void setPeriodYearMap(Map<Long, Set<Long>> periodYearMap) {
        this.periodYearMap = periodYearMap;
    }

    public String getDatasrc() {
        return datasrc;
    }

    public void setDatasrc(String datasrc) {
        this.datasrc = datasrc;
    }

	/**
	 * These accessors for manuorgIds work like the other list accessors: they return and store the
	 * reference itself.
	 */
	public List<Long> getManuorgIds() {
		return manuorgIds;
	}

	public void setManuorgIds(List<Long> manuorgIds) {
		this.manuorgIds = manuorgIds;
	}
}
