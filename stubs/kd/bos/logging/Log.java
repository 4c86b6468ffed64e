package kd.bos.logging;

import java.io.Serializable;

/**
 * Stand-in for the host platform's logger. Serializable, because plug-in functions that hold one are
 * serializable.
 */
public interface Log extends Serializable {

    void info(String msg);

    void error(String msg);

    void error(String msg, Throwable t);
}
