package kd.bos.context;

/**
 * Stand-in for the host platform's request context: the one current context of this process,
 * holding the login user and the login (current) org. The runner sets them with {@link #login}.
 */
public final class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long userId;
    private long orgId;

    private RequestContext() {
    }

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    /** Stand-in setter: logs the user in to the org. */
    public static void login(long userId, long orgId) {
        CURRENT.userId = userId;
        CURRENT.orgId = orgId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getCurrUserId() {
        return userId;
    }
}
