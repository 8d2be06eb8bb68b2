// Stand-in for the host platform: receives the clicks on the nodes of a tree.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent e);
}
