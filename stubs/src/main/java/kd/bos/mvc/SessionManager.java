// Stand-in for the host platform: the open pages of the session.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.standin.FormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private static final ThreadLocal<Boolean> REQUEST_THREAD = new ThreadLocal<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return FormView.page(pageId);
    }

    /** Marks the calling thread as one that serves a request of the session. */
    public void setRequestThread(boolean requestThread) {
        REQUEST_THREAD.set(requestThread);
    }
}
