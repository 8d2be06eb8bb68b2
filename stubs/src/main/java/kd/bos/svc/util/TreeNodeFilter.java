// Stand-in for the host platform: which apps the trees of apps show: ONLY_APP leaves out the apps that are not enabled (bos_devportal_bizapp.enable).
package kd.bos.svc.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class TreeNodeFilter {
    static final String BIZAPP = "bos_devportal_bizapp";
    private final FilterTypeEnum filterType;

    public TreeNodeFilter(FilterTypeEnum filterType) {
        this.filterType = filterType;
    }

    /** A filter of the field holding an app id to the apps shown; null when every app is shown. */
    public QFilter getAppFilter(String appField) {
        List<Object> shown = new ArrayList<>();
        boolean anyHidden = false;
        for (DynamicObject app : Store.find(BIZAPP)) {
            if (isShown(app)) {
                shown.add(app.getPkValue());
            } else {
                anyHidden = true;
            }
        }
        return anyHidden ? new QFilter(appField, "in", shown) : null;
    }

    /** The app nodes (id "app_" + app id) of the apps shown. */
    public List<TreeNode> filterAppTreeNode(List<TreeNode> nodes) {
        List<TreeNode> kept = new ArrayList<>();
        for (TreeNode node : nodes) {
            DynamicObject app = Store.load(BIZAPP, TreeNodeLoadUtil.appId(node.getId()));
            if (app != null && isShown(app)) {
                kept.add(node);
            }
        }
        return kept;
    }

    boolean isShown(DynamicObject app) {
        return filterType != FilterTypeEnum.ONLY_APP || app.getBoolean("enable");
    }

    public enum FilterTypeEnum {
        ONLY_APP
    }
}
