package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A calc key: one combination of dimension values (material, auxiliary property, project ...) under
 * which cost calculation keeps its results, identified by the id of its cad_calckeycol record.
 */
public class Keycol implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Long id;
    private final Map<String, Object> dimValues;

    public Keycol(Long id, Map<String, Object> dimValues) {
        this.id = id;
        this.dimValues = new LinkedHashMap<>(dimValues);
    }

    /** The calc-key record id. */
    public Long getId() {
        return id;
    }

    /** Dimension column to value (0 = empty). */
    public Map<String, Object> getDimValues() {
        return dimValues;
    }
}
