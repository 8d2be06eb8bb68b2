// Stand-in for the host platform: a node of a tree: id, text, data and children.
package kd.bos.entity.tree;

import java.util.List;

public class TreeNode {
    private final String parentId;
    private final String id;
    private final String text;
    private final Object data;
    private boolean opened;
    private List<TreeNode> children;

    public TreeNode(String parentId, String id, String text, Object data) {
        this.parentId = parentId;
        this.id = id;
        this.text = text;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public Object getData() {
        return data;
    }

    public void setIsOpened(boolean opened) {
        this.opened = opened;
    }

    /** The children, or null for a leaf. */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    /** This node or a descendant with the id, looked for at most depth levels down; null when none. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (id.equals(nodeId)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return text + " (" + id + (parentId == null ? "" : " under " + parentId) + (opened ? ", open" : "") + ")";
    }
}
