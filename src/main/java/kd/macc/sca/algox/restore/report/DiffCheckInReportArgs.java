package kd.macc.sca.algox.restore.report;

import java.util.List;

/**
 * The filter of the difference allocation transfer-in check report (sca_diffallocinrpt) as
 * DiffCheckInQueryHelper reads it. A value is null when the filter lacks it.
 */
public class DiffCheckInReportArgs {

    private Long orgId;

    private Long costaccountId;

    private Long period;

    private List<Long> materials;

    private List<Long> materialgroups;

    private Long materialgrpstd;

    private boolean showdiffonly;

    /** ",k1,k2," of material, auxpty, configuredcode, tracknumber, project, wbs. */
    private String muldisplaymodel;

    /** The chosen difference-type codes; {@code {""}} or empty when none is chosen. */
    private String[] diffTypes;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostaccountId() {
        return costaccountId;
    }

    public void setCostaccountId(Long costaccountId) {
        this.costaccountId = costaccountId;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public List<Long> getMaterials() {
        return materials;
    }

    public void setMaterials(List<Long> materials) {
        this.materials = materials;
    }

    public List<Long> getMaterialgroups() {
        return materialgroups;
    }

    public void setMaterialgroups(List<Long> materialgroups) {
        this.materialgroups = materialgroups;
    }

    public Long getMaterialgrpstd() {
        return materialgrpstd;
    }

    public void setMaterialgrpstd(Long materialgrpstd) {
        this.materialgrpstd = materialgrpstd;
    }

    public boolean isShowdiffonly() {
        return showdiffonly;
    }

    public void setShowdiffonly(boolean showdiffonly) {
        this.showdiffonly = showdiffonly;
    }

    public String getMuldisplaymodel() {
        return muldisplaymodel;
    }

    public void setMuldisplaymodel(String muldisplaymodel) {
        this.muldisplaymodel = muldisplaymodel;
    }

    public String[] getDiffTypes() {
        return diffTypes;
    }

    public void setDiffTypes(String[] diffTypes) {
        this.diffTypes = diffTypes;
    }
}
