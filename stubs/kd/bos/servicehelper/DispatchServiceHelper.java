package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Stand-in for the host platform's cross-app service dispatch. It serves the master-data standard
 * service (IMasterDataStandardService) calls the reports make, answered from the store:
 * <ul>
 * <li>getGroupStandardByOrgs(entity, orgIds, flag): the ids of the {@code bd_materialgroupstandard} rows
 * usable by the orgs: rows whose {@code createorg} is unset or one of the orgs;</li>
 * <li>getGroupByOrgs(entity, orgIds, standardPk, flag): a filter {@code id in (...)} on
 * {@code bd_materialgroup}: the groups whose {@code standard} is that standard and whose
 * {@code createorg} is unset or one of the orgs.</li>
 * </ul>
 * The entity and flag arguments are not used. Any other call fails.
 */
public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        if ("IMasterDataStandardService".equals(service) && "getGroupStandardByOrgs".equals(method)) {
            return usable("bd_materialgroupstandard", orgs(args[1]), null);
        }
        if ("IMasterDataStandardService".equals(service) && "getGroupByOrgs".equals(method)) {
            Set<Long> ids = usable("bd_materialgroup", orgs(args[1]), DynamicObject.toLong(args[2]));
            return new QFilter("id", "in", ids);
        }
        throw new UnsupportedOperationException("no such service in the stand-in: " + service + "." + method);
    }

    private static List<Long> orgs(Object arg) {
        List<Long> out = new ArrayList<>();
        if (arg instanceof Collection) {
            for (Object o : (Collection<?>) arg) {
                out.add(DynamicObject.toLong(o));
            }
        }
        return out;
    }

    private static Set<Long> usable(String entity, List<Long> orgIds, Long standard) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : Store.rows(entity)) {
            long createOrg = row.getLong("createorg");
            if ((standard == null || row.getLong("standard") == standard)
                    && (createOrg == 0L || orgIds.contains(createOrg))) {
                ids.add(DynamicObject.toLong(row.getPkValue()));
            }
        }
        return ids;
    }
}
