// Stand-in for the host platform: who is told when a shown form closes: an object, or the opener's plug-in of a class.
package kd.bos.form;

public class CloseCallBack {
    private final Object target;
    private final String className;
    private final String actionId;

    public CloseCallBack(Object target, String actionId) {
        this.target = target;
        this.className = target.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.target = null;
        this.className = className;
        this.actionId = actionId;
    }

    public Object getTarget() {
        return target;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
