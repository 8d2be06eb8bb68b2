// Stand-in for the host platform: the model events that form plug-ins receive.
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;

public interface IDataModelListener {

    default void queryImportBasedata(QueryImportBasedataEventArgs e) {
    }
}
