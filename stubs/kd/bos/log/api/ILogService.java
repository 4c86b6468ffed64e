package kd.bos.log.api;

/**
 * Stand-in for the host platform's operation-log service.
 */
public interface ILogService {

    void addLog(AppLogInfo info);
}
