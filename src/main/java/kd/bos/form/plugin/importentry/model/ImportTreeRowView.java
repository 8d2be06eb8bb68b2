package kd.bos.form.plugin.importentry.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

/**
 * The field tree of a template laid out as the rows of the tree grid: the nodes depth first, the
 * business object at row 0, each node's row under its parent's row. Each row knows its parent
 * row, the row of the field it depends on (0: none) and the rows of the fields that depend on it.
 */
public class ImportTreeRowView {
    private final Map<Integer, RowView> treeRowInfosAtRow = new LinkedHashMap<>();

    /** The rows by row index, in grid order. */
    public Map<Integer, RowView> getTreeRowInfosAtRow() {
        return treeRowInfosAtRow;
    }

    /** What is done with a row's saved values: the saved values (null when there are none) and the row. */
    @FunctionalInterface
    public interface TreeRowFunction {
        void apply(Map<String, Object> storeData, int row);
    }

    public static class RowView {
        private final ImportTreeRowTypeEnum treeRowTypeEnum;
        private final int row;
        private final int parentRow;
        private int refRow;
        private final List<Integer> ref4Rows = new ArrayList<>();
        private final boolean baseDataProp;
        private final String entityNumber;
        private final String propertyNumber;
        private final String storeKey;
        private final String parentStoreKey;

        RowView(ImportTreeRowInfo info, int row, int parentRow, String storeKey, String parentStoreKey) {
            this.treeRowTypeEnum = info.getTreeRowType();
            this.row = row;
            this.parentRow = parentRow;
            this.baseDataProp = info.isBaseDataProp();
            this.entityNumber = info.getEntityNumber();
            this.propertyNumber = info.getPropertyNumber();
            this.storeKey = storeKey;
            this.parentStoreKey = parentStoreKey;
        }

        public ImportTreeRowTypeEnum getTreeRowTypeEnum() {
            return treeRowTypeEnum;
        }

        public int getRow() {
            return row;
        }

        /** The parent's row; the business object's row has 0. */
        public int getParentRow() {
            return parentRow;
        }

        /** The row of the field this field depends on; 0 when none. */
        public int getRefRow() {
            return refRow;
        }

        void setRefRow(int refRow) {
            this.refRow = refRow;
        }

        /** The rows of the fields that depend on this one. */
        public List<Integer> getRef4Rows() {
            return ref4Rows;
        }

        public boolean isBaseDataProp() {
            return baseDataProp;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public String getPropertyNumber() {
            return propertyNumber;
        }

        /** The entity of the row, or the entity its field belongs to. */
        public EntityType getEntityType(MainEntityType mainType) {
            return mainType.getAllEntities().get(entityNumber);
        }

        /** The field of a field row; null for an entity row. */
        public IDataEntityProperty getProperty(MainEntityType mainType) {
            if (propertyNumber == null) {
                return null;
            }
            EntityType entityType = getEntityType(mainType);
            return entityType == null ? null : entityType.getProperty(propertyNumber);
        }

        /**
         * Hands the row's saved values to the function. The saved values of a row that the saved
         * template lacks (marked "isnew") get the id of the parent's row as pid first, so that the
         * row stays under its parent when the parent's saved id is put back.
         */
        public void functionToConditionTreeRowType(Map<String, Map<String, Object>> storeDatas, TreeRowFunction function) {
            Map<String, Object> storeData = storeDatas.get(storeKey);
            if (storeData != null && storeData.get(ImportTreeRowInfo.ISNEW) != null && parentStoreKey != null
                    && storeDatas.get(parentStoreKey) != null) {
                storeData.put("pid", storeDatas.get(parentStoreKey).get("id"));
            }
            function.apply(storeData, row);
        }
    }
}
