package kd.bos.form.plugin.importentry.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One node of the field tree of an entry-import template, with the nodes below it; the tree's
 * root is the business object. The tree is kept in the page cache as JSON, so it is a plain bean.
 * A node knows its kind, the entity it belongs to (an entry key, or the business object for the
 * object, its head and the head's fields), the field it stands for, and the number the template
 * grid shows for it in entitynumber: the entity's key ("billhead" for the head), the field's key,
 * "&lt;entry&gt;.$matchid$" for an entry's primary key. A saved template row is found by its store
 * key: the root's number, then "." and the row's number (see getStoreDatas of the template
 * plug-ins).
 */
public class ImportTreeRowInfo {
    static final String ISNEW = "isnew";
    private static final String SEQ = "seq";

    private ImportTreeRowTypeEnum treeRowType;
    private String entityNumber;
    private String propertyNumber;
    private String number;
    private String refPropertyNumber;
    private boolean baseDataProp;
    private List<ImportTreeRowInfo> children = new ArrayList<>();

    public ImportTreeRowTypeEnum getTreeRowType() {
        return treeRowType;
    }

    public void setTreeRowType(ImportTreeRowTypeEnum treeRowType) {
        this.treeRowType = treeRowType;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getPropertyNumber() {
        return propertyNumber;
    }

    public void setPropertyNumber(String propertyNumber) {
        this.propertyNumber = propertyNumber;
    }

    /** The entitynumber the template grid shows for the row. */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** The field of the same entity that this field depends on (a flex field's basedata, an item's type), or null. */
    public String getRefPropertyNumber() {
        return refPropertyNumber;
    }

    public void setRefPropertyNumber(String refPropertyNumber) {
        this.refPropertyNumber = refPropertyNumber;
    }

    public boolean isBaseDataProp() {
        return baseDataProp;
    }

    public void setBaseDataProp(boolean baseDataProp) {
        this.baseDataProp = baseDataProp;
    }

    public List<ImportTreeRowInfo> getChildren() {
        return children;
    }

    public void setChildren(List<ImportTreeRowInfo> children) {
        this.children = children;
    }

    /**
     * The head and its fields leave the tree: an entry import fills entries only, so a template
     * has no head columns.
     */
    public void pruneAboutHead() {
        children.removeIf(child -> child.treeRowType == ImportTreeRowTypeEnum.HEAD
                || child.treeRowType == ImportTreeRowTypeEnum.HEAD_PROPERTY);
    }

    /**
     * Lays the tree over a saved template's rows (by store key): the nodes of each level are put in
     * the order of the saved rows' seq, nodes without a saved row after them in the metadata's
     * order. For a node without a saved row the store gets an entry holding only "isnew", so that
     * restoring the saved values passes it over and its row keeps the defaults of a new template.
     */
    public void comparatorTreeRowInfo(Map<String, Map<String, Object>> storeDatas) {
        compare(this, number, storeDatas);
    }

    private static void compare(ImportTreeRowInfo node, String root, Map<String, Map<String, Object>> storeDatas) {
        String key = node.storeKey(root);
        Map<String, Object> stored = storeDatas.get(key);
        if (stored == null || stored.get(ISNEW) != null) {
            Map<String, Object> marker = new HashMap<>();
            marker.put(ISNEW, Boolean.TRUE);
            storeDatas.put(key, marker);
        }
        node.children.sort(Comparator.comparingInt(child -> seqOf(storeDatas.get(child.storeKey(root)))));
        for (ImportTreeRowInfo child : node.children) {
            compare(child, root, storeDatas);
        }
    }

    private static int seqOf(Map<String, Object> stored) {
        if (stored == null || stored.get(ISNEW) != null || !(stored.get(SEQ) instanceof Number)) {
            return Integer.MAX_VALUE;
        }
        return ((Number) stored.get(SEQ)).intValue();
    }

    /** The key of the node's saved row: the root's number, else the root's number, "." and the node's number. */
    String storeKey(String root) {
        return treeRowType == ImportTreeRowTypeEnum.MAINENTITY ? number : root + "." + number;
    }
}
