// Stand-in for the host platform: the model of a tree: its root, the current node, and whether a click opens a node.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {

    TreeNode createRootNode();

    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    void setNodeClickExpand(boolean nodeClickExpand);

    boolean isNodeClickExpand();
}
