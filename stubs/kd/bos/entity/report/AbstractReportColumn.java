package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the host platform: a column of a report grid (a single column or a column group),
 * identified by its field key and shown under its caption.
 */
public abstract class AbstractReportColumn {

    private String fieldKey;
    private LocaleString caption;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
