// Stand-in for the host platform: the view of a list with a tree beside it.
package kd.bos.list;

import kd.bos.form.control.TreeView;

public interface ITreeListView {
    TreeView getTreeView();
}
