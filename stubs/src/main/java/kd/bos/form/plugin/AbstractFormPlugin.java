// Stand-in for the host platform: the base of form plug-ins: the view, the model, and every event as a no-op.
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class AbstractFormPlugin implements IFormPlugin, IDataModelListener {
    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }
}
