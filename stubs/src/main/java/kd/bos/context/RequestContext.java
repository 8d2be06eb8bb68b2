// Stand-in for the host platform: the user, org and language of the current request.
package kd.bos.context;

import kd.bos.lang.Lang;

/**
 * One context serves every thread that has none of its own (user 1, org 100000, zh_CN); its
 * user and org can be changed. A background task installs its own with set or copyAndSet.
 */
public class RequestContext {
    private static final RequestContext DEFAULT = new RequestContext();
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userId = "1";
    private long orgId = 100000L;
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        return context == null ? DEFAULT : context;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    /** Installs a copy of the context on this thread and returns it. */
    public static RequestContext copyAndSet(RequestContext context) {
        RequestContext copy = new RequestContext();
        copy.setUserId(context.getUserId());
        copy.setOrgId(context.getOrgId());
        copy.setLang(context.getLang());
        set(copy);
        return copy;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
