// Stand-in for the host platform: hands model events on to the form's plug-ins.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModelListener;

public class ModelEventProxy {
    private final List<IDataModelListener> listeners = new ArrayList<>();

    public void addDataModelListener(IDataModelListener listener) {
        listeners.add(listener);
    }

    public List<IDataModelListener> getListeners() {
        return listeners;
    }

    public void fireQueryImportBasedata(QueryImportBasedataEventArgs e) {
        for (IDataModelListener listener : listeners) {
            listener.queryImportBasedata(e);
        }
    }
}
