/*
 * Holds the filter and display options of a production cost execution analysis as plain properties
 * with getters and setters, with no validation or defaults. Every field, including the Boolean
 * flags and the Integer precision, stays null until set. The list getters return the stored list
 * itself, so a change made through one reference is seen by every holder of the object.
 */
package kd.macc.sca.report.anal;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Serialization succeeds only if the stored lists and filters are themselves serializable at run
 * time.
 */
public class ProExecutionCostAnalParam implements Serializable {

    /**
     * Fixed at 1; changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1L;
    private Long orgId;
    private Long manuOrgId;
    private Long costAccountId; // 成本核算账簿
    private Long currencyId; // 本位币
    /**
     * Integer rather than int, so it can be null; unboxing it into an int throws
     * NullPointerException.
     */
    private Integer amtPrecision; // 金额精度
    private Date startDate; // 开始日期
    private Date endDate; // 结束日期
    private Long costCenterId; // 成本中心
    private List<Long> materialIds; // 物料
    private String bizStatus; // 业务状态
    private Boolean showStandardCost; // 是否显示标准成本
    private Boolean showPlanCost; // 是否显示计划成本
    private Boolean showBulk;
    /**
     * Further query filters, kept in the order added; nothing here combines or checks them.
     */
    private List<QFilter> commonFilters; // 其他过滤条件
    private List<Long> costObjectIds; // 核算成本对象
    private Long costTypeId; // 核算成本类型
    /**
     * Order numbers and order IDs are separate lists; setting one does not update the other.
     */
    private List<String> proBillNumbers; // 生产订单编码
    private List<Long> proBillIds; // 生产订单Ids
    private Long invOrg; // 库存组织
    private Boolean showsum; // 合计行
    private Boolean showProcess; // 是否显示工序
    private List<Long> configuredCodeIds; // 配置号
    private List<Long> trackNumberIds;  //跟踪号
    private String appNum;    //应用编码

    /**
     * Returns the wrapper as stored; using it directly in a condition throws NullPointerException
     * when it was never set.
     */
    public Boolean getShowsum() {
        return showsum;
    }

    public void setShowsum(Boolean showsum) {
        this.showsum = showsum;
    }

    public List<Long> getConfiguredCodeIds() {
        return configuredCodeIds;
    }

    public void setConfiguredCodeIds(List<Long> configuredCodeIds) {
        this.configuredCodeIds = configuredCodeIds;
    }

    public List<Long> getTrackNumberIds() {
        return trackNumberIds;
    }

    public void setTrackNumberIds(List<Long> trackNumberIds) {
        this.trackNumberIds = trackNumberIds;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getManuOrgId() {
        return manuOrgId;
    }

    public void setManuOrgId(Long manuOrgId) {
        this.manuOrgId = manuOrgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Integer getAmtPrecision() {
        return amtPrecision;
    }

    public void setAmtPrecision(Integer amtPrecision) {
        this.amtPrecision = amtPrecision;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getCostCenterId() {
        return costCenterId;
    }

    public void setCostCenterId(Long costCenterId) {
        this.costCenterId = costCenterId;
    }

    public List<Long> getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(List<Long> materialIds) {
        this.materialIds = materialIds;
    }

    public String getBizStatus() {
        return bizStatus;
    }

    public void setBizStatus(String bizStatus) {
        this.bizStatus = bizStatus;
    }

    /**
     * Null when never set, which a caller must tell apart from false.
     */
    public Boolean getShowStandardCost() {
        return showStandardCost;
    }

    public void setShowStandardCost(Boolean showStandardCost) {
        this.showStandardCost = showStandardCost;
    }

    public Boolean getShowPlanCost() {
        return showPlanCost;
    }

    public void setShowPlanCost(Boolean showPlanCost) {
        this.showPlanCost = showPlanCost;
    }

    public Boolean getShowBulk() {
        return showBulk;
    }

    public void setShowBulk(Boolean showBulk) {
        this.showBulk = showBulk;
    }

    public List<QFilter> getCommonFilters() {
        return commonFilters;
    }

    public void setCommonFilters(List<QFilter> commonFilters) {
        this.commonFilters = commonFilters;
    }

    public List<Long> getCostObjectIds() {
        return this.costObjectIds;
    }

    public void setCostObjectIds(List<Long> costObjectIds) {
        this.costObjectIds = costObjectIds;
    }

    public Long getCostTypeId() {
        return this.costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    /**
     * Returns the stored list without copying it, so edits through it change this object's state.
     */
    public List<Long> getProBillIds() {
        return proBillIds;
    }

    public void setProBillIds(List<Long> proBillIds) {
        this.proBillIds = proBillIds;
    }

    public List<String> getProBillNumbers() {
        return this.proBillNumbers;
    }

    public void setProBillNumbers(List<String> proBillNumbers) {
        this.proBillNumbers = proBillNumbers;
    }

    public Long getInvOrg() {
        return invOrg;
    }

    public void setInvOrg(Long invOrg) {
        this.invOrg = invOrg;
    }

    public Boolean getShowProcess() {
        return showProcess;
    }

    public void setShowProcess(Boolean showProcess) {
        this.showProcess = showProcess;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

}
