package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform: the common filter grid ("commonfs"); its columns come from the
 * form metadata's "filterColumns" (maps with "fieldName").
 */
public class FilterGrid extends Control {

    private List<Map<String, Object>> filterColumns;

    public FilterGrid(String key, List<Map<String, Object>> filterColumns) {
        super(key);
        this.filterColumns = new ArrayList<>(filterColumns);
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }
}
