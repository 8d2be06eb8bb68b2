// Stand-in for the host platform: the nodes of the tree of clouds, apps and business objects (bos_devportal_bizcloud, bos_devportal_bizapp, bos_entityobject).
package kd.bos.svc.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/**
 * A cloud node has the id "cloud_" + cloud id and the data "cloud", an app node "app_" + app id
 * and "app", a business-object node the object's id as id and data. Children are loaded when a
 * node is refreshed, so the nodes come without children.
 */
public class TreeNodeLoadUtil {
    private static final String CLOUD_PREFIX = "cloud_";
    private static final String APP_PREFIX = "app_";

    /** The nodes of the clouds that have an app the app filter shows. */
    public static List<TreeNode> queryFilteredNodes() {
        TreeNodeFilter filter = new TreeNodeFilter(TreeNodeFilter.FilterTypeEnum.ONLY_APP);
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject cloud : Store.find("bos_devportal_bizcloud")) {
            if (!filter.filterAppTreeNode(queryAppNodes(CLOUD_PREFIX + cloud.getPkValue())).isEmpty()) {
                nodes.add(new TreeNode(null, CLOUD_PREFIX + cloud.getPkValue(), cloud.getString("name"), "cloud"));
            }
        }
        return nodes;
    }

    /** The nodes of every app of the cloud. */
    public static List<TreeNode> queryAppNodes(String cloudNodeId) {
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject app : Store.find(TreeNodeFilter.BIZAPP, new QFilter("bizcloud.id", "=", cloudId(cloudNodeId)))) {
            nodes.add(new TreeNode(cloudNodeId, APP_PREFIX + app.getPkValue(), app.getString("name"), "app"));
        }
        return nodes;
    }

    /** The nodes of the business objects of the app. */
    public static List<TreeNode> queryBizObjectNodes(String appNodeId) {
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject obj : Store.find("bos_entityobject", new QFilter("bizappid.id", "=", appId(appNodeId)))) {
            nodes.add(new TreeNode(appNodeId, String.valueOf(obj.getPkValue()), obj.getString("name"), String.valueOf(obj.getPkValue())));
        }
        return nodes;
    }

    public static String cloudId(String cloudNodeId) {
        return cloudNodeId.startsWith(CLOUD_PREFIX) ? cloudNodeId.substring(CLOUD_PREFIX.length()) : cloudNodeId;
    }

    public static String appId(String appNodeId) {
        return appNodeId.startsWith(APP_PREFIX) ? appNodeId.substring(APP_PREFIX.length()) : appNodeId;
    }
}
