package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.JoinType;
import kd.bos.algo.engine.Table;

/**
 * Stand-in for the host platform's DataSetX engine: a join being built by {@link DataSetX#join}
 * (inner) or {@link DataSetX#leftJoin}. Keys of chained {@link #on} calls are ANDed; null matches
 * null.
 */
public class JoinDataSetX {

    private final Table left;
    private final Table right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();

    JoinDataSetX(Table left, Table right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    /** Output = the left fields then the right fields; a left join gives nulls for an unmatched right. */
    public DataSetX select(String[] leftFields, String[] rightFields) {
        return new DataSetX(left.join(right, type, on, leftFields, rightFields));
    }
}
