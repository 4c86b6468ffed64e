package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Materials classified under a material-group standard ({@code bd_materialgroupstandard}).
 * <p>
 * Groups ({@code bd_materialgroup}) belong to one standard and form a tree by their long number
 * ("01", "01.02", ...): a chosen group stands for itself and every group whose long number starts with
 * its own followed by ".". Under the system standard ({@link #SYS_STD}) a material is classified by its
 * own group ({@code bd_material.group}); under any other standard by the rows of
 * {@code bd_materialgroupdetail} (material, group, standard).
 * <p>
 * The chosen groups arrive as multi-basedata link rows ({@code fbasedataid}), as the group objects
 * themselves (filter values) or as {@code bd_materialgroup} query rows ({@code id}); all are accepted.
 * No chosen group means every group of the standard.
 */
public class MaterialGroupHelper {

    /** The system material-group standard. */
    public static final long SYS_STD = 730148448254487552L;

    private static final String GROUP = "bd_materialgroup";
    private static final String DETAIL = "bd_materialgroupdetail";

    /**
     * Filter on {@code bd_material}: {@code id in} the materials classified under the chosen groups
     * (with their descendants) of the standard, or under the whole standard when no group is chosen.
     * {@code exactGroups} true leaves the descendants out.
     */
    public static QFilter getClassifiedMaterialIdFilter(DynamicObjectCollection groups, boolean exactGroups,
            DynamicObject standard) {
        return new QFilter("id", "in", getClassifiedMaterialId(groups, exactGroups, standard));
    }

    /** The material ids classified as {@link #getClassifiedMaterialIdFilter} describes. */
    public static Set<Long> getClassifiedMaterialId(DynamicObjectCollection groups, boolean exactGroups,
            DynamicObject standard) {
        return getClassifiedMaterialId(groups, exactGroups, standard, true);
    }

    /**
     * The material ids classified under the chosen groups; with no group chosen, those of the whole
     * standard when {@code allWhenEmpty}, else none. A null standard is the system standard.
     */
    public static Set<Long> getClassifiedMaterialId(DynamicObjectCollection groups, boolean exactGroups,
            DynamicObject standard, boolean allWhenEmpty) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Object[] row : classified(standardId(standard), groupIds(groups), exactGroups, allWhenEmpty)) {
            ids.add((Long) row[0]);
        }
        return ids;
    }

    /**
     * DataSet of the materials classified under the chosen groups (every group of the standard when
     * none), columns {@code material} (bd_material id) and {@code materialgroup} (group id).
     */
    public static DataSet getClassifiedMaterialDataSet(DynamicObjectCollection groups, boolean exactGroups,
            DynamicObject standard) {
        List<Object[]> rows = new ArrayList<>();
        for (Object[] row : classified(standardId(standard), groupIds(groups), exactGroups, true)) {
            rows.add(new Object[] {row[0], row[1]});
        }
        RowMeta meta = new RowMeta(new Field[] {new Field("material", DataType.LongType),
            new Field("materialgroup", DataType.LongType)});
        return Algo.create("MaterialGroupHelper").createDataSet(rows.iterator(), meta);
    }

    /**
     * DataSet of the materials classified under the standard, within the groups given (with their
     * descendants) when the list is not empty: columns {@code material}, {@code materialgroup},
     * {@code materialgroupnumber}.
     */
    public static DataSet getClassifiedMaterialDataSet(Long standardId, List<Long> groupIds) {
        long std = standardId == null || standardId == 0L ? SYS_STD : standardId;
        Set<Long> chosen = groupIds == null ? new LinkedHashSet<>() : new LinkedHashSet<>(groupIds);
        List<Object[]> rows = classified(std, chosen, false, true);
        RowMeta meta = new RowMeta(new Field[] {new Field("material", DataType.LongType),
            new Field("materialgroup", DataType.LongType), new Field("materialgroupnumber", DataType.StringType)});
        return Algo.create("MaterialGroupHelper").createDataSet(rows.iterator(), meta);
    }

    /**
     * Filter matching the groups given and their descendants on the long-number field {@code field}:
     * {@code field = n or field like 'n.%'} for each group's long number n, OR-ed. With
     * {@code exactGroups} only {@code field = n}. No group gives a filter that nothing passes.
     */
    public static QFilter getGroupFilter(DynamicObjectCollection groups, boolean exactGroups, String field) {
        Set<String> longNumbers = new LinkedHashSet<>();
        Set<Long> unknown = new LinkedHashSet<>();
        for (DynamicObject g : groups == null ? new DynamicObjectCollection() : groups) {
            if (g.containsProperty("longnumber") && g.getString("longnumber") != null) {
                longNumbers.add(g.getString("longnumber"));
            } else {
                unknown.add(groupId(g));
            }
        }
        if (!unknown.isEmpty()) {
            for (DynamicObject g : QueryServiceHelper.query(GROUP, "longnumber",
                    new QFilter("id", "in", unknown).toArray())) {
                longNumbers.add(g.getString("longnumber"));
            }
        }
        QFilter filter = null;
        for (String n : longNumbers) {
            if (n == null || n.isEmpty()) {
                continue;
            }
            QFilter one = new QFilter(field, "=", n);
            if (!exactGroups) {
                one.or(new QFilter(field, "like", n + ".%"));
            }
            filter = filter == null ? one : filter.or(one);
        }
        return filter == null ? QFilter.of("1=0") : filter;
    }

    private static long standardId(DynamicObject standard) {
        long id = standard == null ? 0L : DynamicObject.toLong(standard.getPkValue());
        return id == 0L ? SYS_STD : id;
    }

    /** The group ids of the rows, whatever their shape. */
    private static Set<Long> groupIds(DynamicObjectCollection groups) {
        Set<Long> ids = new LinkedHashSet<>();
        if (groups != null) {
            for (DynamicObject g : groups) {
                long id = groupId(g);
                if (id != 0L) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    private static long groupId(DynamicObject g) {
        if (g == null) {
            return 0L;
        }
        if (g.containsProperty("fbasedataid_id")) {
            return g.getLong("fbasedataid_id");
        }
        if (g.containsProperty("fbasedataid")) {
            return DynamicObject.toLong(g.getRaw("fbasedataid"));
        }
        return DynamicObject.toLong(g.getPkValue());
    }

    /**
     * Rows {material id, group id, group number} classified under the standard: under the chosen
     * groups (widened by their descendants unless exact) or, with none chosen, under every group when
     * {@code allWhenEmpty}. Each chosen group is read under its own standard.
     */
    private static List<Object[]> classified(long stdId, Set<Long> chosen, boolean exactGroups,
            boolean allWhenEmpty) {
        List<Object[]> rows = new ArrayList<>();
        if (chosen.isEmpty()) {
            if (allWhenEmpty) {
                rows.addAll(classifiedUnder(stdId, null));
            }
            return rows;
        }
        Map<Long, Set<Long>> byStd = new LinkedHashMap<>();
        DynamicObjectCollection chosenRows = QueryServiceHelper.query(GROUP, "id,longnumber,standard",
                new QFilter("id", "in", chosen).toArray());
        for (DynamicObject g : chosenRows) {
            long std = g.getLong("standard") == 0L ? stdId : g.getLong("standard");
            Set<Long> ids = byStd.computeIfAbsent(std, k -> new LinkedHashSet<>());
            ids.add(g.getLong("id"));
            if (!exactGroups) {
                DynamicObjectCollection one = new DynamicObjectCollection();
                one.add(g);
                QFilter f = new QFilter("standard", "=", std).and(getGroupFilter(one, false, "longnumber"));
                for (DynamicObject d : QueryServiceHelper.query(GROUP, "id", f.toArray())) {
                    ids.add(d.getLong("id"));
                }
            }
        }
        for (Map.Entry<Long, Set<Long>> e : byStd.entrySet()) {
            rows.addAll(classifiedUnder(e.getKey(), e.getValue()));
        }
        return rows;
    }

    /** Rows {material, group, group number} of the standard, within the groups when not null. */
    private static List<Object[]> classifiedUnder(long stdId, Collection<Long> groupIds) {
        List<Object[]> rows = new ArrayList<>();
        DynamicObjectCollection found;
        if (stdId == SYS_STD) {
            QFilter f = groupIds == null ? new QFilter("group", ">", 0L) : new QFilter("group", "in", groupIds);
            found = QueryServiceHelper.query("bd_material", "id material,group materialgroup,"
                    + "group.number materialgroupnumber", f.toArray());
        } else {
            QFilter f = new QFilter("standard", "=", stdId);
            if (groupIds != null) {
                f.and(new QFilter("group", "in", groupIds));
            }
            found = QueryServiceHelper.query(DETAIL, "material,group materialgroup,"
                    + "group.number materialgroupnumber", f.toArray());
        }
        Set<Long> seen = new LinkedHashSet<>();
        for (Iterator<DynamicObject> it = found.iterator(); it.hasNext();) {
            DynamicObject r = it.next();
            long material = r.getLong("material");
            if (material != 0L && seen.add(material)) {
                rows.add(new Object[] {material, r.getLong("materialgroup"), r.getString("materialgroupnumber")});
            }
        }
        return rows;
    }
}
