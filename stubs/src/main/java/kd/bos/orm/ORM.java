// Stand-in for the host platform: the ORM, querying the in-memory store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** The selected fields of the entity's records that pass every filter; algoKey only names the query. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return new DataSet(Store.select(entityName, selectFields, filters, orderBys, -1));
    }
}
