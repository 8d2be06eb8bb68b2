// Stand-in for the host platform: the plug-in of a list with a tree of clouds, apps and business objects beside it (tree "treeview", list "billlistap").
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.bos.svc.util.TreeNodeLoadUtil;

/**
 * The tree is built before the page's data is bound (initializeTree), and the list shows the rows
 * of its current node, the root. A click on a node makes it current, loads the children of a cloud
 * or app node the first time (refreshNode), and shows in the list the rows of the filters that
 * buildTreeListFilter adds for the node (the stand-in host has no filter of its own for a node, so
 * none: all rows).
 */
public class TreeListBizAppsPlugin extends AbstractListPlugin implements TreeNodeClickListener {
    private static final String TREEVIEW = "treeview";
    private static final String BILLLIST = "billlistap";

    @Override
    public void initialize() {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getView().getControl(TREEVIEW);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        initializeTree(e);
        showRowsOf(String.valueOf(getTreeModel().getCurrentNodeId()));
    }

    /** The root, opened, with the cloud nodes under it. */
    public void initializeTree(EventObject e) {
        ITreeModel treeModel = getTreeModel();
        TreeNode root = treeModel.createRootNode();
        treeModel.setRoot(root);
        treeModel.setCurrentNodeId(root.getId());
        root.setIsOpened(true);
        root.setChildren(TreeNodeLoadUtil.queryFilteredNodes());
    }

    /** The children of a node: the apps of a cloud, the business objects of an app. */
    public void refreshNode(RefreshNodeEvent e) {
        String nodeId = e.getNodeId().toString();
        TreeNode node = getTreeModel().getRoot().getTreeNode(nodeId, 20);
        if (node == null) {
            return;
        }
        if ("cloud".equals(node.getData())) {
            e.setChildNodes(getAppNodesBy(nodeId));
        } else if ("app".equals(node.getData())) {
            e.setChildNodes(TreeNodeLoadUtil.queryBizObjectNodes(nodeId));
        }
    }

    protected List<TreeNode> getAppNodesBy(String cloudNodeId) {
        return TreeNodeLoadUtil.queryAppNodes(cloudNodeId);
    }

    /** The list is about to show the rows of the node; plug-ins add its filters. */
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    /** The list is about to open a bill. */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    /** The lookup list of a field of the list's filter panel is about to open. */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String nodeId = e.getNodeId().toString();
        ITreeModel treeModel = getTreeModel();
        TreeNode node = treeModel.getRoot().getTreeNode(nodeId, 20);
        if (node != null && node.getChildren() == null && ("cloud".equals(node.getData()) || "app".equals(node.getData()))) {
            RefreshNodeEvent refresh = new RefreshNodeEvent(e.getSource(), nodeId);
            refreshNode(refresh);
            node.setChildren(refresh.getChildNodes() == null ? new ArrayList<>() : refresh.getChildNodes());
        }
        if (node != null && treeModel.isNodeClickExpand()) {
            node.setIsOpened(true);
        }
        showRowsOf(nodeId);
    }

    /** The list shows the rows of the node: those of the filters buildTreeListFilter adds. */
    private void showRowsOf(String nodeId) {
        BuildTreeListFilterEvent filterEvent = new BuildTreeListFilterEvent(this, nodeId);
        buildTreeListFilter(filterEvent);
        BillList list = getView().getControl(BILLLIST);
        list.setTreeFilters(filterEvent.getQFilters());
        list.refreshData();
    }

    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeView().getTreeModel();
    }

    public ITreeListView getTreeListView() {
        return () -> getView().getControl(TREEVIEW);
    }

    protected boolean isTopNode(String nodeId) {
        return getTreeModel().getRoot() != null && getTreeModel().getRoot().getId().equals(nodeId);
    }

    /** The ids of the business objects of the apps of the cloud. */
    protected List<String> getBillIdInCloud(String cloudNodeId) {
        return billIds(new QFilter("bizappid.bizcloud.id", "=", TreeNodeLoadUtil.cloudId(cloudNodeId)));
    }

    /** The ids of the business objects of the app. */
    protected List<String> getBillIdInApp(String appNodeId) {
        return billIds(new QFilter("bizappid.id", "=", TreeNodeLoadUtil.appId(appNodeId)));
    }

    private static List<String> billIds(QFilter filter) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject obj : Store.find("bos_entityobject", filter)) {
            ids.add(String.valueOf(obj.getPkValue()));
        }
        return ids;
    }
}
