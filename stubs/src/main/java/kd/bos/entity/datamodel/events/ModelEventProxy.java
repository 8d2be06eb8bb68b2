// Stand-in for the host platform: hands model events on to the form's plug-ins.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModelListener;

public class ModelEventProxy {
    private final List<IDataModelListener> listeners = new ArrayList<>();

    public void addDataModelListener(IDataModelListener listener) {
        listeners.add(listener);
    }

    public void fireCreateNewData(BizDataEventArgs e) {
        listeners.forEach(l -> l.createNewData(e));
    }

    public void fireAfterCreateNewData(EventObject e) {
        listeners.forEach(l -> l.afterCreateNewData(e));
    }

    public void fireLoadData(LoadDataEventArgs e) {
        listeners.forEach(l -> l.loadData(e));
    }

    public void fireAfterLoadData(EventObject e) {
        listeners.forEach(l -> l.afterLoadData(e));
    }

    public void fireAfterCopyData(EventObject e) {
        listeners.forEach(l -> l.afterCopyData(e));
    }

    public void firePropertyChanged(PropertyChangedArgs e) {
        listeners.forEach(l -> l.propertyChanged(e));
    }

    public void fireQueryImportBasedata(QueryImportBasedataEventArgs e) {
        listeners.forEach(l -> l.queryImportBasedata(e));
    }

    public void fireBeforeImportEntry(BeforeImportEntryEventArgs e) {
        listeners.forEach(l -> l.beforeImportEntry(e));
    }

    public void fireInitImportData(InitImportDataEventArgs e) {
        listeners.forEach(l -> l.initImportData(e));
    }
}
