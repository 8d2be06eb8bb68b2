// Stand-in for the host platform: queries over the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class QueryServiceHelper {

    /** Plain rows with the selected fields; a path field such as "bizobject.number" keeps the path as its key. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Store.select(entityName, selectFields, filters, null, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return new DataSet(Store.select(entityName, selectFields, filters, orderBys, -1));
    }

    /** The primary keys of the matching records, in the given order, at most top of them when top &gt; 0. */
    public static List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBys, int top) {
        String pk = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey().getName();
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : Store.select(entityName, pk, filters, orderBys, top)) {
            pks.add(row.get(pk));
        }
        return pks;
    }
}
