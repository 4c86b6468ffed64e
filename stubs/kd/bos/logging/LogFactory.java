package kd.bos.logging;

/**
 * Stand-in for the host platform's log factory: info lines are dropped, errors go to stderr.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return new StdErrLog(cls.getName());
    }

    private static final class StdErrLog implements Log {
        private static final long serialVersionUID = 1L;
        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String msg) {
        }

        @Override
        public void error(String msg) {
            System.err.println("ERROR " + name + ": " + msg);
        }

        @Override
        public void error(String msg, Throwable t) {
            System.err.println("ERROR " + name + ": " + msg + (t == null ? "" : " (" + t + ")"));
        }
    }
}
