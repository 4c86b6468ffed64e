package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Configured codes (bd_configuredcode) and track numbers of materials.
 */
public class ConfigTrackHelper {

    /** The ids of the configured codes of those materials (given by their master ids). */
    public static List<Object> getConfigCodeIdsByMaterial(Set<Long> materialMasterIds) {
        List<Object> ids = new ArrayList<>();
        QFilter filter = new QFilter("material.masterid", "in", materialMasterIds);
        for (DynamicObject row : QueryServiceHelper.query("bd_configuredcode", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
