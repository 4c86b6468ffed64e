package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the host platform's DataSet engine: an input querying an entity of the store, the
 * same as {@code QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, filters, null)}
 * (filters may be null).
 */
public class OrmInput extends Input {

    private final String algoKey;
    private final String entity;
    private final String selectFields;
    private final QFilter[] filters;

    public OrmInput(String algoKey, String entity, String selectFields, QFilter[] filters) {
        this.algoKey = algoKey;
        this.entity = entity;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    @Override
    public DataSet getDataSet() {
        return QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, filters, null);
    }
}
