package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Builds "in" filters over long id lists, split into chunks so that no single condition carries more
 * values than the batch size.
 */
public class InFilterHelper {

    /**
     * {@code field cp ids} split into filters of at most {@code batchSize} ids each, OR-ed for "in" and
     * AND-ed for "not in" (a single filter when the list fits; an empty list gives one filter on the
     * empty list).
     */
    public static QFilter getQFilterByBachSize(String field, List<Long> ids, String cp, int batchSize) {
        List<Long> all = ids == null ? new ArrayList<>() : ids;
        int size = batchSize <= 0 ? Math.max(all.size(), 1) : batchSize;
        QFilter filter = null;
        for (int from = 0; from < all.size(); from += size) {
            QFilter part = new QFilter(field, cp, new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))));
            if (filter == null) {
                filter = part;
            } else if ("not in".equalsIgnoreCase(cp.trim())) {
                filter.and(part);
            } else {
                filter.or(part);
            }
        }
        return filter == null ? new QFilter(field, cp, new ArrayList<Long>()) : filter;
    }
}
