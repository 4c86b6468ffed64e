package kd.macc.cad.common.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

/**
 * Writes the operation log of a report form. A failure to log never stops the report.
 */
public class WriteLogUtils {

    public static void addLog(ILogService logService, RequestContext ctx, String opName, String opDesc, String entityId) {
        writeLog(logService, ctx, opName, opDesc, entityId, (String) null);
    }

    public static void writeLog(ILogService logService, RequestContext ctx, String opName, String opDesc, String entityId, IDataModel model) {
        writeLog(logService, ctx, opName, opDesc, entityId, (String) null);
    }

    public static void writeLog(ILogService logService, RequestContext ctx, String opName, String opDesc, String entityId, String appNum) {
        try {
            AppLogInfo info = new AppLogInfo();
            info.setOpName(opName);
            info.setOpDescription(opDesc);
            info.setBizObjID(entityId);
            info.setBizAppID(appNum);
            info.setOrgID(ctx.getOrgId());
            info.setUserID(ctx.getCurrUserId());
            info.setOpTime(new Date());
            logService.addLog(info);
        } catch (RuntimeException e) {
            // the log is a record only; the query goes on without it
        }
    }
}
