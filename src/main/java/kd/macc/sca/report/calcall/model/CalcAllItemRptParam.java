package kd.macc.sca.report.calcall.model;

import java.io.Serializable;
import java.util.List;

/**
 * Query parameters of the cost calculation item report. CalcAllItemRptPlugin builds it in
 * verifyQuery and hands it to the report's row source under its class name; a report that opens
 * this one from a hyperlink passes it as JSON text in the custom param "hpParam" (every member
 * round-trips). A null id or list means "not chosen": no restriction on that dimension.
 */
public class CalcAllItemRptParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long orgId;
    private Long costAccountId;
    private Long currencyId;
    private int amtprecision = 2;
    private int pricePrecision = 4;
    private List<Long> periodIds;
    private List<Long> manuOrgIds;
    private List<Long> costCenterIds;
    private List<Long> costObjectIds;
    private String bizStatus;
    private Long materialgrpstd;
    private List<Long> matGroupIds;
    private List<Long> mulgroupmaterial;
    private boolean isshowdetail;
    private boolean showgroup;
    private Long profitCenterId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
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

    public List<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(List<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public List<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(List<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public List<Long> getCostObjectIds() {
        return costObjectIds;
    }

    public void setCostObjectIds(List<Long> costObjectIds) {
        this.costObjectIds = costObjectIds;
    }

    /** The cost objects' production status (combo value); blank means every status. */
    public String getBizStatus() {
        return bizStatus;
    }

    public void setBizStatus(String bizStatus) {
        this.bizStatus = bizStatus;
    }

    /** The material group standard (bd_materialgroupstandard id). */
    public Long getMaterialgrpstd() {
        return materialgrpstd;
    }

    public void setMaterialgrpstd(Long materialgrpstd) {
        this.materialgrpstd = materialgrpstd;
    }

    /** The material groups (bd_materialgroup ids) of that standard. */
    public List<Long> getMatGroupIds() {
        return matGroupIds;
    }

    public void setMatGroupIds(List<Long> matGroupIds) {
        this.matGroupIds = matGroupIds;
    }

    /** The materials (bd_material ids). */
    public List<Long> getMulgroupmaterial() {
        return mulgroupmaterial;
    }

    public void setMulgroupmaterial(List<Long> mulgroupmaterial) {
        this.mulgroupmaterial = mulgroupmaterial;
    }

    /** Detail mode: one row per consumed material or resource. */
    public boolean isIsshowdetail() {
        return isshowdetail;
    }

    public void setIsshowdetail(boolean isshowdetail) {
        this.isshowdetail = isshowdetail;
    }

    /** Group mode: one row per material group of the chosen standard. */
    public boolean isShowgroup() {
        return showgroup;
    }

    public void setShowgroup(boolean showgroup) {
        this.showgroup = showgroup;
    }

    public Long getProfitCenterId() {
        return profitCenterId;
    }

    public void setProfitCenterId(Long profitCenterId) {
        this.profitCenterId = profitCenterId;
    }
}
