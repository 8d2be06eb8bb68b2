// Stand-in for the host platform: a tree list builds the filter of its rows from the current tree node.
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BuildTreeListFilterEvent extends EventObject {
    private final Object nodeId;
    private final List<QFilter> qFilters = new ArrayList<>();
    private boolean cancel;

    public BuildTreeListFilterEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    /** Adds a filter of the rows; a null filter is skipped. */
    public void addQFilter(QFilter filter) {
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    /** Cancel: the list uses the filters added here instead of its own filter of the node. */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
