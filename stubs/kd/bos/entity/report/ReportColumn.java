package kd.bos.entity.report;

/**
 * Stand-in for the host platform: a single report column. Hidden columns are not shown; the
 * field type ("qty", "amount") comes from the form's column metadata; the display hints are kept only.
 */
public class ReportColumn extends AbstractReportColumn {

    private boolean hide;
    private String fieldType;
    private String measureUnitField;
    private String currencyField;
    private boolean zeroShow;
    private boolean hideSingleColumnRow;
    private boolean noDisplayScaleZero;

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setMeasureUnitField(String measureUnitField) {
        this.measureUnitField = measureUnitField;
    }

    /** The column whose unit formats this quantity column, or null. */
    public String getMeasureUnitField() {
        return measureUnitField;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }

    /** The column whose currency formats this amount column, or null. */
    public String getCurrencyField() {
        return currencyField;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setHideSingleColumnRow(boolean hideSingleColumnRow) {
        this.hideSingleColumnRow = hideSingleColumnRow;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }
}
