package kd.bplat.scmc.report.conf;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's config-driven report framework: one source block of a report
 * config: the entity it queries, which source field fills each report column, its own filter (in
 * source field names, ANDed with the report's fixed filters) and constant columns (default values).
 * A report column is read from {@link #getRepoColFullSrcColMap()} when mapped there, else from
 * {@link #getRepoColSrcColMap()}.
 */
public class SrcBlockConf {

    private String srcEntity;
    private QFilter dataFs;
    private Map<String, String> repoColSrcColMap = new LinkedHashMap<>();
    private Map<String, String> repoColFullSrcColMap = new LinkedHashMap<>();
    private Map<String, Object> defVals = new LinkedHashMap<>();

    public String getSrcEntity() {
        return srcEntity;
    }

    public void setSrcEntity(String srcEntity) {
        this.srcEntity = srcEntity;
    }

    /** The block's own filter, or null. */
    public QFilter getDataFs() {
        return dataFs;
    }

    public void setDataFs(QFilter dataFs) {
        this.dataFs = dataFs;
    }

    /** Report column to source field (live map). */
    public Map<String, String> getRepoColSrcColMap() {
        return repoColSrcColMap;
    }

    public void setRepoColSrcColMap(Map<String, String> map) {
        this.repoColSrcColMap = map;
    }

    /** Report column to full source field path; wins over {@link #getRepoColSrcColMap()} (live map). */
    public Map<String, String> getRepoColFullSrcColMap() {
        return repoColFullSrcColMap;
    }

    public void setRepoColFullSrcColMap(Map<String, String> map) {
        this.repoColFullSrcColMap = map;
    }

    /** Constant columns added to the block's rows (live map), e.g. datasrc = "lc". */
    public Map<String, Object> getDefVals() {
        return defVals;
    }

    public void setDefVals(Map<String, Object> defVals) {
        this.defVals = defVals;
    }

    /** The source field path of a report column, or null when the block does not map it. */
    public String srcField(String col) {
        String full = repoColFullSrcColMap == null ? null : repoColFullSrcColMap.get(col);
        return full != null ? full : repoColSrcColMap == null ? null : repoColSrcColMap.get(col);
    }

    @Override
    public String toString() {
        return "SrcBlockConf[" + srcEntity + " " + defVals + "]";
    }
}
