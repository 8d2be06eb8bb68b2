/*
 * Builds, from a business object's metadata, the tree of nodes an entry-import template offers,
 * then flattens it into numbered grid rows. newInstance walks the head, the chosen entries and
 * their sub-entries, and addProperties hangs each importable field under its node as a leaf.
 * convertInfoToView numbers the nodes in a depth-first walk, and a second walk in the same order
 * links each dependent field to the row of the field it refers to.
 */
package kd.bos.form.plugin.importentry.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.PKFieldProp;

/**
 * Builds the field tree of an entry-import template from a business object's metadata and lays it
 * out as grid rows.
 */
public class ImportTreeRowFactory {
    private static final String BILLHEAD = "billhead";
    private static final String MATCH_ID = "$matchid$";
    private static final String SEQ = "seq";
    private static final String PID = "pid";

    /**
     * The tree of the business object: the object, its head with the head's fields, and each entry
     * named in needShowEntity with its importable fields and then its sub-entries named there with
     * theirs. An entry's or a sub-entry's primary key is its $matchid$ field; entry row numbers
     * are not imported, so they are left out.
     */
    public ImportTreeRowInfo newInstance(MainEntityType mainType, List<String> needShowEntity) {
        ImportTreeRowInfo root = node(ImportTreeRowTypeEnum.MAINENTITY, mainType.getName(), null, mainType.getName());
        // The head shares the business object's entity number; only its number, "billhead", sets
        // it apart from the root.
        ImportTreeRowInfo head = node(ImportTreeRowTypeEnum.HEAD, mainType.getName(), null, BILLHEAD);
        addProperties(head, mainType, ImportTreeRowTypeEnum.HEAD_PROPERTY);
        root.getChildren().add(head);
        for (EntityType entity : mainType.getAllEntities().values()) {
            // Only top-level entries chosen in needShowEntity get a node here; sub-entries are
            // reached below through their parent.
            if (!(entity instanceof EntryType) || entity instanceof SubEntryType || !needShowEntity.contains(entity.getName())) {
                continue;
            }
            ImportTreeRowInfo entry = node(ImportTreeRowTypeEnum.ENTITY, entity.getName(), null, entity.getName());
            addProperties(entry, entity, ImportTreeRowTypeEnum.ENTITY_PROPERTY);
            for (EntityType sub : mainType.getAllEntities().values()) {
                // The parent is compared by reference, so a sub-entry lands only under the entry
                // it hangs from.
                if (sub instanceof SubEntryType && sub.getParent() == entity && needShowEntity.contains(sub.getName())) {
                    ImportTreeRowInfo subEntry = node(ImportTreeRowTypeEnum.SUBENTITY, sub.getName(), null, sub.getName());
                    addProperties(subEntry, sub, ImportTreeRowTypeEnum.SUBENTITY_PROPERTY);
                    entry.getChildren().add(subEntry);
                }
            }
            // The entry joins the root after the head, with its sub-entries already attached, so
            // entries follow the head in getAllEntities order.
            root.getChildren().add(entry);
        }
        return root;
    }

    private static void addProperties(ImportTreeRowInfo parent, EntityType entity, ImportTreeRowTypeEnum type) {
        for (IDataEntityProperty property : entity.getProperties()) {
            // Nested entry properties, an entry's seq and fields marked not importable get no
            // leaf.
            if (property instanceof EntryProp || (SEQ.equals(property.getName()) && entity instanceof EntryType)
                    || (property instanceof IFieldHandle && !((IFieldHandle) property).isImportable())) {
                continue;
            }
            boolean primaryKey = property instanceof PKFieldProp && property == entity.getPrimaryKey();
            String number = property.getName();
            // An entry's primary key and a tree entry's pid are qualified with the entity name, so
            // same-named keys of two entries get different numbers and store keys; a head primary
            // key keeps its plain name.
            if (primaryKey && entity instanceof EntryType) {
                number = entity.getName() + "." + MATCH_ID;
            } else if (PID.equals(property.getName()) && entity instanceof TreeEntryType) {
                number = entity.getName() + "." + PID;
            }
            ImportTreeRowInfo node = node(type, type == ImportTreeRowTypeEnum.HEAD_PROPERTY ? parent.getEntityNumber() : entity.getName(),
                    property.getName(), number);
            node.setBaseDataProp(property instanceof IBasedataField);
            // A flex field depends on its basedata field and an item-class field on its type
            // field; convertInfoToView resolves these keys to rows of the same entity.
            if (property instanceof FlexProp) {
                node.setRefPropertyNumber(((FlexProp) property).getBasePropertyKey());
            } else if (property instanceof ItemClassProp) {
                node.setRefPropertyNumber(((ItemClassProp) property).getTypePropName());
            }
            parent.getChildren().add(node);
        }
    }

    private static ImportTreeRowInfo node(ImportTreeRowTypeEnum type, String entityNumber, String propertyNumber, String number) {
        ImportTreeRowInfo node = new ImportTreeRowInfo();
        node.setTreeRowType(type);
        node.setEntityNumber(entityNumber);
        node.setPropertyNumber(propertyNumber);
        node.setNumber(number);
        return node;
    }

    /**
     * The grid rows of the tree: depth first from row 0. A field's reference row is the row of the
     * field it depends on in the same entity; that row lists it among the rows depending on it.
     */
    public ImportTreeRowView convertInfoToView(ImportTreeRowInfo info) {
        ImportTreeRowView view = new ImportTreeRowView();
        String root = info.getNumber();
        // The root takes row 0 and is its own parent, with no parent key; the one-element array
        // lets every level of the recursion share one row counter.
        addRows(view, info, 0, root, null, new int[] {0});
        // Only field rows are keyed, by "entity|field", so a reference resolves within its own
        // entity and a found reference row is never 0, the value meaning none.
        Map<String, Integer> fieldRows = new HashMap<>();
        for (ImportTreeRowView.RowView row : view.getTreeRowInfosAtRow().values()) {
            if (row.getTreeRowTypeEnum().isProperty()) {
                fieldRows.put(row.getEntityNumber() + "|" + row.getPropertyNumber(), row.getRow());
            }
        }
        // A fresh counter makes addRefs replay addRows' depth-first order, so each node meets the
        // row it was given. Example: root 0, an entry 1, its field qty 2 and a flex field 3 based
        // on qty; row 3 gets refRow 2 and row 2 lists 3.
        addRefs(view, info, fieldRows, new int[] {0});
        return view;
    }

    private static void addRows(ImportTreeRowView view, ImportTreeRowInfo node, int parentRow, String root, String parentKey, int[] next) {
        // The row is taken before the children are visited, so a parent's row is lower than its
        // children's.
        int row = next[0]++;
        String key = node.storeKey(root);
        view.getTreeRowInfosAtRow().put(row, new ImportTreeRowView.RowView(node, row, parentRow, key, parentKey));
        for (ImportTreeRowInfo child : node.getChildren()) {
            addRows(view, child, row, root, key, next);
        }
    }

    private static void addRefs(ImportTreeRowView view, ImportTreeRowInfo node, Map<String, Integer> fieldRows, int[] next) {
        int row = next[0]++;
        // A field with no reference key, or one naming no field of its entity, keeps refRow 0.
        Integer refRow = node.getRefPropertyNumber() == null ? null : fieldRows.get(node.getEntityNumber() + "|" + node.getRefPropertyNumber());
        if (refRow != null) {
            view.getTreeRowInfosAtRow().get(row).setRefRow(refRow);
            view.getTreeRowInfosAtRow().get(refRow).getRef4Rows().add(row);
        }
        for (ImportTreeRowInfo child : node.getChildren()) {
            addRefs(view, child, fieldRows, next);
        }
    }
}
