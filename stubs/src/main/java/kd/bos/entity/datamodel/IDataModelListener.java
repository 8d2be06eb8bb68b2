// Stand-in for the host platform: the model events that form plug-ins receive.
package kd.bos.entity.datamodel;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;

public interface IDataModelListener {

    default void createNewData(BizDataEventArgs e) {
    }

    default void afterCreateNewData(EventObject e) {
    }

    default void loadData(LoadDataEventArgs e) {
    }

    default void afterLoadData(EventObject e) {
    }

    /** A new bill was made as a copy of another. */
    default void afterCopyData(EventObject e) {
    }

    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void queryImportBasedata(QueryImportBasedataEventArgs e) {
    }

    default void beforeImportEntry(BeforeImportEntryEventArgs e) {
    }

    default void initImportData(InitImportDataEventArgs e) {
    }
}
