package kd.macc.sca.common.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * Base filter of the material ({@code bd_material}) F7 lists of the reports: the materials that the
 * given orgs may use under basedata use control, that is the materials created by one of those orgs
 * ({@code createorg}) and the materials that no org created (shared by every org).
 */
public class MatBaseDataFilterHelper {

    /**
     * {@code createorg in (orgIds) or createorg = 0}; the list may be empty or hold an org twice.
     */
    public static QFilter getBaseFilter(List<Long> orgIds) {
        Set<Long> orgs = new LinkedHashSet<>();
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                if (orgId != null && orgId != 0L) {
                    orgs.add(orgId);
                }
            }
        }
        return new QFilter("createorg", "in", orgs).or(new QFilter("createorg", "=", 0L));
    }
}
