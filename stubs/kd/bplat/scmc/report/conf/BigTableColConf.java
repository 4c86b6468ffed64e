package kd.bplat.scmc.report.conf;

/**
 * Stand-in for the host platform's config-driven report framework: one key column of the report's
 * "big table" (the report-wide row layout that every source block is mapped onto).
 */
public class BigTableColConf {

    private final String col;

    public BigTableColConf(String col) {
        this.col = col;
    }

    /** The report column key. */
    public String getCol() {
        return col;
    }

    @Override
    public String toString() {
        return col;
    }
}
