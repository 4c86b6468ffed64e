package kd.bos.service;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.stub.Journal;

/**
 * Stand-in for the host platform's service factory. It serves the operation-log service, which
 * records each log as "log: &lt;opName&gt; | &lt;opDescription&gt; | &lt;bizObjID&gt;" in the Journal.
 * Other services are not served (null).
 */
public final class ServiceFactory {

    private static final ILogService LOG_SERVICE = ServiceFactory::record;

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> cls) {
        return cls == ILogService.class ? (T) LOG_SERVICE : null;
    }

    private static void record(AppLogInfo info) {
        Journal.add("log: " + info.getOpName() + " | " + info.getOpDescription() + " | " + info.getBizObjID());
    }
}
