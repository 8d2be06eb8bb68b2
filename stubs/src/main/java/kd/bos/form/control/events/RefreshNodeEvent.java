// Stand-in for the host platform: a node of a tree is refreshed; a listener hands its new children.
package kd.bos.form.control.events;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class RefreshNodeEvent extends TreeNodeEvent {
    private List<TreeNode> childNodes;

    public RefreshNodeEvent(Object source, Object nodeId) {
        super(source, nodeId);
    }

    public void setChildNodes(List<TreeNode> childNodes) {
        this.childNodes = childNodes;
    }

    public List<TreeNode> getChildNodes() {
        return childNodes;
    }
}
