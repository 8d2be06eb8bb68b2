// Stand-in for the host platform: the base of form plug-ins: the view, the model, and every event as a no-op.
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class AbstractFormPlugin implements IFormPlugin, IDataModelListener, ClickListener, ItemClickListener {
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

    /** A control of the page, or null when the page has none of that key. */
    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    /** Listens to the clicks of the page's buttons of these keys. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            if (control != null) {
                control.addClickListener(this);
            }
        }
    }

    /** Listens to the item clicks of the page's toolbars of these keys. */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Toolbar toolbar = view.getControl(key);
            if (toolbar != null) {
                toolbar.addItemClickListener(this);
            }
        }
    }
}
