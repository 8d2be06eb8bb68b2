/*
 * List plugin for import templates, with a left tree of cloud, app and business-object nodes. The
 * new, edit and delete buttons are hidden. List rows are limited to templates whose bizobject is
 * an importable base or bill form, further narrowed by an app filter. The node type chosen in the
 * tree turns into a bizobject filter, and clicking a node stores its id and business object in the
 * page cache. A bill opened while a business-object node is current gets that object preset.
 */
package kd.bos.form.plugin.importentry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.TreeListBizAppsPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.svc.util.TreeNodeFilter;
import kd.bos.svc.util.TreeNodeLoadUtil;

import org.apache.commons.lang3.StringUtils;

public class ImportEntryTemplateTreeListEdit extends TreeListBizAppsPlugin {
    private static final String BIZOBJECT = "bizobject";
    private static final String BOSENTITYOBJECT = "bos_entityobject";
    private static final String NUMBER = "number";
    private static final String TREEPARENTID = "tree_parent_id";

    public void initialize() {
        super.initialize();
        this.getView().setVisible(Boolean.valueOf(false), new String[] {"btnnew", "btnedit", "btndel"});
    }

    /**
     * Two filters are added: an app filter on bizobject.bizappid.id, only when TreeNodeFilter
     * returns one, and a bizobject membership filter over the importable form numbers.
     */
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        TreeNodeFilter treeNodeFilter = new TreeNodeFilter(TreeNodeFilter.FilterTypeEnum.ONLY_APP);
        QFilter appFilter = treeNodeFilter.getAppFilter("bizobject.bizappid.id");
        if (appFilter != null) {
            e.addCustomQFilter(appFilter);
        }
        e.addCustomQFilter(new QFilter("bizobject.number", "in", getBillNumbers()));
    }

    /**
     * Creates the root, makes it current and opened, and fills it with the filtered top nodes.
     */
    public void initializeTree(EventObject e) {
        ITreeModel treeModel = this.getTreeModel();
        TreeNode root = treeModel.createRootNode();
        treeModel.setRoot(root);
        treeModel.setCurrentNodeId(root.getId());
        root.setIsOpened(true);
        root.setChildren(TreeNodeLoadUtil.queryFilteredNodes());
        this.getView().setEnable(Boolean.valueOf(false), new String[] {"btnnew"});
        this.getView().setEnable(Boolean.valueOf(true), new String[] {"btnedit", "btndel"});
    }

    /**
     * Refreshing the root reloads the filtered top nodes and expands the root when it is found.
     * Any other node is left to the base class.
     */
    public void refreshNode(RefreshNodeEvent e) {
        TreeNode rootNode = this.getTreeModel().getRoot();
        String curNodeId = e.getNodeId().toString();
        if (StringUtils.equals(rootNode.getId(), curNodeId)) {
            e.setChildNodes(TreeNodeLoadUtil.queryFilteredNodes());
            TreeNode parent = rootNode.getTreeNode(curNodeId, 20);
            if (parent != null) {
                (this.getTreeListView()).getTreeView().expand(curNodeId);
            }
        } else {
            super.refreshNode(e);
        }
    }


    /**
     * App nodes from the base class are reduced with the ONLY_APP filter.
     */
    protected List<TreeNode> getAppNodesBy(String cloudNodeId) {
        List<TreeNode> treeNodes = super.getAppNodesBy(cloudNodeId);
        return (new TreeNodeFilter(TreeNodeFilter.FilterTypeEnum.ONLY_APP)).filterAppTreeNode(treeNodes);
    }

    /**
     * A node id not found under the root, or a top node, yields a null filter. The event is
     * cancelled after the filter is added.
     */
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        String nodeId = e.getNodeId().toString();
        TreeNode root = this.getTreeModel().getRoot();
        TreeNode node = root.getTreeNode(nodeId, 20);
        QFilter filter = this.getFilter(node);
        e.addQFilter(filter);
        e.setCancel(true);
    }

    /**
     * The node data string selects the case: "cloud" matches every bill id in that cloud, "app"
     * every bill id in that app, and any other value treats the node id itself as the business
     * object id.
     */
    private QFilter getFilter(TreeNode node) {
        if (node == null) {
            return null;
        } else {
            String nodeId = node.getId();
            if (this.isTopNode(nodeId))
                return  null;
            switch ((String)node.getData()) {
                case "cloud":
                    return new QFilter(BIZOBJECT, "in", this.getBillIdInCloud(nodeId));
                case "app":
                    return new QFilter(BIZOBJECT, "in", this.getBillIdInApp(nodeId));
                default:
                    return new QFilter(BIZOBJECT, "=", nodeId);
            }
        }
    }

    /**
     * Only a business-object node, meaning not the root and an id containing neither "cloud_" nor
     * "app_", presets the new bill. In that case tree_parent_id is cleared and bizobject is set to
     * the node id.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter param = e.getParameter();
        String currentNodeId = this.getTreeModel().getCurrentNodeId().toString();
        String rootId = this.getTreeModel().getRoot().getId();
        if (currentNodeId.contains("cloud_") || currentNodeId.contains("app_") || rootId.equals(currentNodeId)) {
            return;
        }
        param.setCustomParam(TREEPARENTID, null);
        param.setCustomParam(BIZOBJECT, currentNodeId);
    }

    /**
     * Clicking a node no longer expands it. The business object key gets null for nodes with
     * children and for app or cloud nodes, so only leaf business-object nodes leave a value. A
     * node that is missing or has no data leaves the key unchanged.
     */
    public void treeNodeClick(TreeNodeEvent treenodeevent) {
        getTreeModel().setNodeClickExpand(false);
        String nodeId = treenodeevent.getNodeId().toString();
        this.getPageCache().put("nodeId", nodeId);
        TreeNode node = this.getTreeModel().getRoot().getTreeNode(nodeId, 10);
        if (node != null && node.getData() != null) {
            String nodeData = (String)node.getData();
            if (node.getChildren() != null || "app".equals(nodeData) || "cloud".equals(nodeData)) {
                nodeData = null;
            }
            this.getPageCache().put("_IMPORTTEMPLATETREELIST_BIZOBJID_", nodeData);
        }
        super.treeNodeClick(treenodeevent);
    }

    /**
     * Returns the numbers of base and bill forms that are not templates and have import enabled,
     * ordered by bizappid. The DataSet is closed by try-with-resources. No matches give an empty
     * list.
     */
    private List<String> getBillNumbers() {
        String fields = NUMBER;
        String orders = "bizappid asc";
        QFilter modelTypeFilter = new QFilter("modeltype", "in", Arrays.asList(new String[] { "BaseFormModel", "BillFormModel" }));
        QFilter isTemplateFilter = new QFilter("istemplate", "=", Boolean.FALSE);
        QFilter enableImport = new QFilter("enableimport", "=", Boolean.TRUE);
        QFilter[] filters = { modelTypeFilter, isTemplateFilter, enableImport };
        List<String> billNumbers = new ArrayList<>();
        try (DataSet ds = ORM.create().queryDataSet(BOSENTITYOBJECT, BOSENTITYOBJECT, fields, filters, orders)) {
            Iterator<Row> rows = ds.iterator();
            while (rows.hasNext()) {
                Row row = rows.next();
                billNumbers.add(row.getString(NUMBER));
            }
        }
        return billNumbers;
    }

    /**
     * Sets isAdminCtrl to true in the custom params before the F7 selection opens for the filter
     * container.
     */
    public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent beforeF7SelectEvent) {
        beforeF7SelectEvent.getCustomParams().put("isAdminCtrl", Boolean.TRUE);
    }
}
