package kd.macc.sca.report;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormSession;
import kd.bos.stub.Journal;
import kd.bos.stub.Runner;

/** Opens report forms the way the start does, on the example scenarios' data. */
abstract class ReportTestBase {

    protected FormSession form;

    /** Opens the example scenario's form (its data and login), running none of its steps. */
    protected FormSession open(String scenario) throws IOException {
        form = Runner.open(Paths.get("example", scenario));
        return form;
    }

    /** Opens the form again as another login org, on the data already loaded. */
    protected FormSession reopenAs(long orgId, String formId) {
        RequestContext.login(1L, orgId);
        Journal.reset();
        form = FormSession.open(formId, "sca", null);
        return form;
    }

    /** The field as the start prints it: basedata by number, mulbasedata as the list of ids. */
    protected String value(String key) {
        return Runner.format(form.getModel().getValue(key));
    }

    protected static List<Long> ids(List<DynamicObject> rows) {
        List<Long> ids = new ArrayList<>();
        rows.forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    /** The ids of the rows that the list form last shown lists. */
    protected List<Long> listed() {
        ListShowParameter list = (ListShowParameter) form.getView().getLastShown();
        return ids(QueryServiceHelper.query(list.getFormId(), "id",
                list.getListFilterParameter().getQFilters().toArray(new QFilter[0])));
    }

    /** The lines the view showed since the last call. */
    protected static List<String> shown() {
        return Journal.drain();
    }
}
