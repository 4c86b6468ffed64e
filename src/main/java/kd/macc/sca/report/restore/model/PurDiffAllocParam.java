/*
 * Holds the query parameters of the purchase difference allocation flow report as plain fields
 * with getters and setters, and no checks or copying. Every collection and id starts as null
 * except needClearFields, which starts as an empty set, and the precisions, which default to 2 and
 * 4. The sum-row transform reads allKeyCols, so that list must be set before the transform runs.
 */
package kd.macc.sca.report.restore.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Query parameters for the purchase difference allocation flow report. It has the same filter
 * fields as the process calculation parameter plus diffTypes, and lacks the detail, display and
 * period-map options.
 */
public class PurDiffAllocParam implements Serializable {


	/**
	 * The class is Serializable, so changing this id makes instances written with another id fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	// 组织
    private List<Long> orgIds = null;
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
    //成本差异类型
    private List<String> diffTypes;
    //需要清空的字段列表
    private Set<String> needClearFields = new HashSet<>();
    /**
     * Starts as null, not an empty list.
     */
    private List<String> allKeyCols = null;

    public List<Long> getOrgIds() {
        // Getters return the stored collection itself, not a copy.
        return orgIds;
    }

    /**
     * Stores the caller's list reference, so later changes to that list show through this object.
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

    /**
     * The start and end periods are null until their setters are called.
     */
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

    /**
     * diffTypes has no initializer and stays null until set.
     */
    public List<String> getDiffTypes() {
        return diffTypes;
    }

    public void setDiffTypes(List<String> diffTypes) {
        this.diffTypes = diffTypes;
    }

    /**
     * Gives 2 until set; the setter accepts any int without a range check.
     */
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

    /**
     * Starts as an empty HashSet, so callers can add to it without a null check unless the setter
     * was given null.
     */
    public Set<String> getNeedClearFields() {
        return needClearFields;
    }

    public void setNeedClearFields(Set<String> needClearFields) {
        this.needClearFields = needClearFields;
    }

    /**
     * Null until set; PurDiffAllocRptHandleSumRow iterates this list in getSortField and
     * getDownKeyCols, so a null here fails there.
     */
    public List<String> getAllKeyCols() {
        return allKeyCols;
    }

    /**
     * The list's order is the report config's column order, which decides the sort and the keys
     * below each level: for [period, costcenter, costobject, material],
     * getDownKeyCols("costcenter") returns [costobject, material].
     */
    public void setAllKeyCols(List<String> allKeyCols) {
        this.allKeyCols = allKeyCols;
    }
}
