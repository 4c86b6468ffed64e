package kd.macc.sca.common.rpt;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Query parameters of the unabsorbed expense calculation sheet (sca_unabsorbrptnew). The form plug-in
 * hands it to the report's data handle under its class name, and a hyperlink opener passes it as JSON
 * text under the same key. The material group standard and groups are whole model objects and stay
 * out of the JSON text (transient); the other members round-trip.
 */
public class UnabSorbCalcParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Null list fields mean "not set": no restriction on that dimension. */
    private Long orgId;
    private Long costAccountId;
    private Long currencyId;
    private List<Long> periodIds;
    private List<Long> manuOrgIds;
    private Long costCenterGroupId;
    private transient DynamicObject materialGrpStd;
    private transient DynamicObjectCollection materialGroup;
    private int level;
    private List<Long> materialIds;
    private List<Long> costCenterIds;
    private List<Long> costObjectIds;
    private String bizStatus;
    private Boolean onlyMaterialType;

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

    public Long getCostCenterGroupId() {
        return costCenterGroupId;
    }

    public void setCostCenterGroupId(Long costCenterGroupId) {
        this.costCenterGroupId = costCenterGroupId;
    }

    /** The chosen bd_materialgroupstandard object. */
    public DynamicObject getMaterialGrpStd() {
        return materialGrpStd;
    }

    public void setMaterialGrpStd(DynamicObject materialGrpStd) {
        this.materialGrpStd = materialGrpStd;
    }

    /** The model's link rows of the chosen material groups (fbasedataid = the group). */
    public DynamicObjectCollection getMaterialGroup() {
        return materialGroup;
    }

    public void setMaterialGroup(DynamicObjectCollection materialGroup) {
        this.materialGroup = materialGroup;
    }

    /** The classification level to show groups at; 0 = each material's own group. */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public List<Long> getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(List<Long> materialIds) {
        this.materialIds = materialIds;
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

    /** The production status to keep; null = every status. */
    public String getBizStatus() {
        return bizStatus;
    }

    public void setBizStatus(String bizStatus) {
        this.bizStatus = bizStatus;
    }

    public Boolean getOnlyMaterialType() {
        return onlyMaterialType;
    }

    public void setOnlyMaterialType(Boolean onlyMaterialType) {
        this.onlyMaterialType = onlyMaterialType;
    }
}
