// Stand-in for the host platform: the tree of a page, over its tree model; the user clicks its nodes.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.standin.ConsoleControl;

/**
 * The client shows the root and every node whose children are loaded, depth first, one a line
 * from 0; select with a line number is the user's click on that node: it becomes the current node
 * and the listeners get treeNodeClick.
 */
public class TreeView extends Control implements ConsoleControl {
    private final Model model = new Model();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();

    public ITreeModel getTreeModel() {
        return model;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    /** Opens the node in the client. */
    public void expand(String nodeId) {
        TreeNode node = model.getRoot() == null ? null : model.getRoot().getTreeNode(nodeId, Integer.MAX_VALUE);
        if (node != null) {
            node.setIsOpened(true);
        }
    }

    @Override
    public void select(int[] rows) {
        List<TreeNode> shown = shown();
        if (rows.length != 1 || rows[0] < 0 || rows[0] >= shown.size()) {
            throw new IllegalArgumentException("Click one node of " + getKey() + " (0 to " + (shown.size() - 1) + ")");
        }
        String nodeId = shown.get(rows[0]).getId();
        model.setCurrentNodeId(nodeId);
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(treeNodeClickListeners)) {
            listener.treeNodeClick(e);
        }
    }

    @Override
    public String describe() {
        StringBuilder text = new StringBuilder("tree");
        List<TreeNode> shown = shown();
        for (int i = 0; i < shown.size(); i++) {
            TreeNode node = shown.get(i);
            text.append("\n      ").append(i).append(node.getId().equals(String.valueOf(model.getCurrentNodeId())) ? " * " : "   ")
                    .append(indent(node)).append(node);
        }
        return text.toString();
    }

    private List<TreeNode> shown() {
        List<TreeNode> shown = new ArrayList<>();
        if (model.getRoot() != null) {
            add(model.getRoot(), shown);
        }
        return shown;
    }

    private static void add(TreeNode node, List<TreeNode> shown) {
        shown.add(node);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                add(child, shown);
            }
        }
    }

    private String indent(TreeNode node) {
        StringBuilder indent = new StringBuilder();
        for (TreeNode parent = parentOf(node); parent != null; parent = parentOf(parent)) {
            indent.append("  ");
        }
        return indent.toString();
    }

    private TreeNode parentOf(TreeNode node) {
        for (TreeNode candidate : shown()) {
            if (candidate.getChildren() != null && candidate.getChildren().contains(node)) {
                return candidate;
            }
        }
        return null;
    }

    private static class Model implements ITreeModel {
        private TreeNode root;
        private Object currentNodeId;
        private boolean nodeClickExpand = true;

        public TreeNode createRootNode() {
            return new TreeNode(null, "root", "All", null);
        }

        public TreeNode getRoot() {
            return root;
        }

        public void setRoot(TreeNode root) {
            this.root = root;
        }

        public Object getCurrentNodeId() {
            return currentNodeId;
        }

        public void setCurrentNodeId(Object nodeId) {
            this.currentNodeId = nodeId;
        }

        public void setNodeClickExpand(boolean nodeClickExpand) {
            this.nodeClickExpand = nodeClickExpand;
        }

        public boolean isNodeClickExpand() {
            return nodeClickExpand;
        }
    }
}
