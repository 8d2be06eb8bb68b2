// Stand-in for the host platform: the open pages of the session.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.standin.FormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return FormView.page(pageId);
    }
}
