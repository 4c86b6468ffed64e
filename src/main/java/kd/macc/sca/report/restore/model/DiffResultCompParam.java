package kd.macc.sca.report.restore.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Query parameters of the difference result comparison reports (DiffResultCompRptPlugin and its
 * next-level variant DiffResultCompLevRptPlugin). The form plug-in fills the filter values in
 * verifyQuery and hands the object on under its class name; the same object also travels as the
 * JSON "hpParam" of a form opened from elsewhere. The row source (DiffResultCompRptSourceCf) adds
 * what it works out for the transforms: whether detail columns are shown, the key columns added
 * only for grouping, and the periods summed into each query period's year-to-date values.
 */
public class DiffResultCompParam implements Serializable {

    private static final long serialVersionUID = 1L;
    // 组织
    private List<Long> orgIds = null;
    // 成本账簿
    private List<Long> costaccountIds = null;
    // 币别
    private Long currency = null;
    // 金额精度
    private int amtprecision = 2;
    // 单价精度(默认4位）
    private int pricePrecision = 4;
    // 起始期间
    private Long startperiod = null;
    // 截止期间
    private Long endperiod = null;
    // 起止期间之间的期间（同一期间类型）
    private List<Long> periodIds = null;
    // 成本中心
    private List<Long> costcenterIds = null;
    // 生产状态: "A", "B", anything else means every status
    private String bizstatus = null;
    // 成本对象
    private List<Long> costobjectIds = null;
    // 产品
    private List<Long> productIds = null;
    // 物料分组标准
    private Long materialgrpstd;
    // 物料分组
    private List<Long> matGroupIds = null;
    // 物料
    private List<Long> materials = null;
    // 差异类型 (P Q S R M G H K C T X W Y)
    private List<String> diffTypes;
    // 显示未分配差异
    private boolean displayUnallocDiff = false;
    // 显示下阶差异 (next-level variant only)
    private boolean displayNextLevelDiff = false;
    // 显示本年累计
    private boolean viewTotal = false;
    // 是否显示明细（成本要素及其后的关键列）
    private boolean isShowDetail = false;
    // 仅为分组加入的关键列，分组前移除
    private Set<String> needClearFields = new HashSet<>();
    /**
     * Key: a period of the query; value: the periods of its year from the year's first period up
     * to and including it. Empty unless the year total is shown.
     */
    private Map<Long, Set<Long>> periodYearMap = new HashMap<>(10);

    public List<Long> getOrgIds() {
        return orgIds;
    }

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

    public List<String> getDiffTypes() {
        return diffTypes;
    }

    public void setDiffTypes(List<String> diffTypes) {
        this.diffTypes = diffTypes;
    }

    public boolean isDisplayUnallocDiff() {
        return displayUnallocDiff;
    }

    public void setDisplayUnallocDiff(boolean displayUnallocDiff) {
        this.displayUnallocDiff = displayUnallocDiff;
    }

    public boolean isDisplayNextLevelDiff() {
        return displayNextLevelDiff;
    }

    public void setDisplayNextLevelDiff(boolean displayNextLevelDiff) {
        this.displayNextLevelDiff = displayNextLevelDiff;
    }

    public boolean isViewTotal() {
        return viewTotal;
    }

    public void setViewTotal(boolean viewTotal) {
        this.viewTotal = viewTotal;
    }

    public boolean isShowDetail() {
        return isShowDetail;
    }

    public void setShowDetail(boolean showDetail) {
        isShowDetail = showDetail;
    }

    public Set<String> getNeedClearFields() {
        return needClearFields;
    }

    public void setNeedClearFields(Set<String> needClearFields) {
        this.needClearFields = needClearFields;
    }

    public Map<Long, Set<Long>> getPeriodYearMap() {
        return periodYearMap;
    }

    public void setPeriodYearMap(Map<Long, Set<Long>> periodYearMap) {
        this.periodYearMap = periodYearMap;
    }
}
