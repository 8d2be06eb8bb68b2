// Stand-in for the host platform: an open page: its form metadata, model, plug-ins, controls and cache; it runs the host's page events in the host's order.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelListener;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormController;

public class FormView implements IFormView {
    private static final Map<String, FormView> PAGES = new LinkedHashMap<>();
    private static final AtomicInteger PAGE_IDS = new AtomicInteger();
    /** The page the user looks at: the one last opened, or made current. */
    private static FormView focus;
    /** The control class of each control type of the form metadata. */
    private static final Map<String, String> CONTROL_TYPES = new HashMap<>();

    static {
        String[][] types = {{"button", "kd.bos.form.control.Button"}, {"toolbar", "kd.bos.form.control.Toolbar"},
            {"label", "kd.bos.form.control.Label"}, {"entrygrid", "kd.bos.form.control.EntryGrid"},
            {"treeentrygrid", "kd.bos.form.control.TreeEntryGrid"}, {"cardentry", "kd.bos.form.cardentry.CardEntry"},
            {"progressbar", "kd.bos.form.control.ProgressBar"}, {"attachmentpanel", "kd.bos.form.control.AttachmentPanel"},
            {"wizard", "kd.bos.form.container.Wizard"}, {"tab", "kd.bos.form.container.Tab"},
            {"combo", "kd.bos.form.field.ComboEdit"}, {"mulcombo", "kd.bos.form.field.MulComboEdit"},
            {"basedata", "kd.bos.form.field.BasedataEdit"}, {"billlist", "kd.bos.list.BillList"},
            {"control", "kd.bos.form.control.Control"}};
        for (String[] type : types) {
            CONTROL_TYPES.put(type[0], type[1]);
        }
    }

    private final String pageId;
    private final FormShowParameter showParameter;
    private final JSONObject meta;
    private final FormView parent;
    private final ModelEventProxy eventProxy = new ModelEventProxy();
    private final DataModel model;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final Map<String, Boolean> rowEnable = new LinkedHashMap<>();
    /** The data a copied bill starts with (see openCopy), or null. */
    private DynamicObject copyData;
    private Object returnData;
    private String title;

    protected FormView(FormShowParameter showParameter, FormView parent) {
        this.pageId = "page" + PAGE_IDS.incrementAndGet();
        this.showParameter = showParameter;
        this.meta = Metadata.json(showParameter.getFormId());
        this.parent = parent;
        this.model = new DataModel(showParameter.getFormId(), eventProxy);
        this.title = meta.getString("name");
        showParameter.setPageId(pageId);
        if (parent != null) {
            showParameter.setParentPageId(parent.pageId);
            showParameter.setParentFormId(parent.getEntityId());
        }
    }

    /** Opens a form as the host does: plug-ins from the metadata, then the page events in order. */
    public static synchronized FormView open(FormShowParameter showParameter, FormView parent) {
        String kind = Metadata.json(showParameter.getFormId()).getString("type");
        FormView view = "bill".equals(kind) || "basedata".equals(kind) ? new BillView(showParameter, parent) : new FormView(showParameter, parent);
        PAGES.put(view.pageId, view);
        focus = view;
        view.start();
        return view;
    }

    /**
     * Opens a new page of a bill with a copy of a bill's data, as the host's copy does: instead of
     * new data the plug-ins get afterCopyData, the copy still holding the source's primary key;
     * after it the copy is a new bill without one.
     */
    public static synchronized FormView openCopy(FormShowParameter showParameter, FormView parent, DynamicObject copy) {
        FormView view = new BillView(showParameter, parent);
        view.copyData = copy;
        PAGES.put(view.pageId, view);
        focus = view;
        view.start();
        return view;
    }

    public static synchronized FormView page(String pageId) {
        return PAGES.get(pageId);
    }

    /** The open pages, the last opened last. */
    public static synchronized List<FormView> pages() {
        return new ArrayList<>(PAGES.values());
    }

    public static synchronized void closeAll() {
        PAGES.clear();
        focus = null;
    }

    /** The page the user looks at; after a page closes, its opener, else the last opened page. */
    public static synchronized FormView focus() {
        if (focus == null || !PAGES.containsKey(focus.pageId)) {
            focus = PAGES.isEmpty() ? null : new ArrayList<>(PAGES.values()).get(PAGES.size() - 1);
        }
        return focus;
    }

    public static synchronized void setFocus(FormView view) {
        focus = view;
    }

    /** A page for the web API: not shown, so not among the open pages, and not started. */
    public static FormView createForWebApi(FormShowParameter showParameter) {
        String kind = Metadata.json(showParameter.getFormId()).getString("type");
        return "bill".equals(kind) || "basedata".equals(kind) ? new BillView(showParameter, null) : new FormView(showParameter, null);
    }

    /** Creates the plug-ins of the form and gives them initialize and registerListener. */
    public void initialize(FormShowParameter parameter) {
        createPlugins();
        EventObject e = new EventObject(this);
        plugins.forEach(IFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
    }

    private void createPlugins() {
        JSONArray pluginNames = meta.getJSONArray("plugins");
        for (int i = 0; pluginNames != null && i < pluginNames.size(); i++) {
            IFormPlugin plugin = (IFormPlugin) Console.newInstance(pluginNames.getString(i));
            plugin.setView(this);
            plugins.add(plugin);
            if (plugin instanceof IDataModelListener) {
                eventProxy.addDataModelListener((IDataModelListener) plugin);
            }
        }
    }

    private void start() {
        createPlugins();
        EventObject e = new EventObject(this);
        plugins.forEach(IFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        plugins.forEach(p -> p.preOpenForm(e));
        Object pk = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        if (pk != null) {
            DynamicObject data = Store.load(getEntityId(), pk);
            if (data == null) {
                throw new KDBizException(String.format("No %s with id %s.", getEntityId(), pk));
            }
            model.setDataEntity(data);
            eventProxy.fireLoadData(new LoadDataEventArgs(model));
            eventProxy.fireAfterLoadData(e);
        } else if (copyData != null) {
            model.setDataEntity(copyData);
            eventProxy.fireAfterCopyData(e);
            DynamicObject copy = model.getDataEntity();
            copy.set(copy.getDynamicObjectType().getPrimaryKey().getName(), null);
            copy.getDataEntityState().setFromDatabase(false);
        } else {
            model.createNewData();
        }
        model.setDataChanged(false);
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        Client.show("form", "opened " + getEntityId() + " “" + title + "” as " + pageId);
    }

    public String getPageId() {
        return pageId;
    }

    public String getEntityId() {
        return showParameter.getFormId();
    }

    public IFormView getParentView() {
        return parent;
    }

    public IFormView getView(String pageId) {
        return page(pageId);
    }

    public IDataModel getModel() {
        return model;
    }

    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                synchronized (pageCache) {
                    return pageCache.get(key);
                }
            }

            public void put(String key, String value) {
                synchronized (pageCache) {
                    pageCache.put(key, value);
                }
            }

            public void remove(String key) {
                synchronized (pageCache) {
                    pageCache.remove(key);
                }
            }
        };
    }

    /** A control of the form metadata, or the edit of a field; null when the form has no such control. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            String className = null;
            JSONObject controlMeta = controlMeta(key);
            if (controlMeta != null) {
                className = controlMeta.containsKey("class") ? controlMeta.getString("class") : CONTROL_TYPES.get(controlMeta.getString("type"));
            } else {
                IDataEntityProperty prop = model.getProperty(key);
                className = prop instanceof ComboProp ? CONTROL_TYPES.get("combo") : prop instanceof BasedataProp ? CONTROL_TYPES.get("basedata")
                        : prop instanceof EntryProp ? CONTROL_TYPES.get("entrygrid") : null;
            }
            if (className == null) {
                return null;
            }
            control = (Control) Console.newInstance(className);
            control.setKey(key);
            control.setView(this);
            IDataEntityProperty prop = model.getProperty(key);
            if (control instanceof ComboEdit && prop instanceof ComboProp) {
                List<ComboItem> items = new ArrayList<>();
                for (ValueMapItem item : ((ComboProp) prop).getComboItems()) {
                    items.add(new ComboItem(item.getName(), item.getValue()));
                }
                ((ComboEdit) control).setComboItems(items);
            }
            controls.put(key, control);
        }
        return (T) control;
    }

    /** The controls the page has made so far, in the order of the form metadata. */
    public synchronized List<Control> openControls() {
        List<Control> list = new ArrayList<>(controls.values());
        list.sort((a, b) -> a.getKey().compareTo(b.getKey()));
        return list;
    }

    /** The metadata of a control of the form, or of a toolbar item. */
    JSONObject controlMeta(String key) {
        JSONArray list = meta.getJSONArray("controls");
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject c = list.getJSONObject(i);
            if (key.equals(c.getString("key"))) {
                return c;
            }
        }
        return null;
    }

    /** The toolbar whose items include the key, or null. */
    String toolbarOf(String itemKey) {
        JSONArray list = meta.getJSONArray("controls");
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONArray items = list.getJSONObject(i).getJSONArray("items");
            for (int j = 0; items != null && j < items.size(); j++) {
                if (itemKey.equals(items.getJSONObject(j).getString("key"))) {
                    return list.getJSONObject(i).getString("key");
                }
            }
        }
        return null;
    }

    /** The operation key bound to a toolbar item or button, or null. */
    String operationOf(String itemKey) {
        JSONArray list = meta.getJSONArray("controls");
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject c = list.getJSONObject(i);
            if (itemKey.equals(c.getString("key"))) {
                return c.getString("operationKey");
            }
            JSONArray items = c.getJSONArray("items");
            for (int j = 0; items != null && j < items.size(); j++) {
                if (itemKey.equals(items.getJSONObject(j).getString("key"))) {
                    return items.getJSONObject(j).getString("operationKey");
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IPageCache.class) {
            return (T) getPageCache();
        }
        if (serviceClass == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (action, param) -> {
                if ("download".equals(action)) {
                    download(String.valueOf(param));
                }
            };
        }
        return model.getService(serviceClass);
    }

    /**
     * This stub only records the value per key, for getVisibleChanges to read back, whereas the
     * host sends the visibility change to the client's controls.
     */
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    /**
     * This stub only records the value per key, whereas the host sends the enabled state to the
     * client's controls.
     */
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    /**
     * This stub only records each key with the row index, as "key#row", whereas the host sends the
     * cell's enabled state to the client's entry grid.
     */
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            rowEnable.put(key + "#" + rowIndex, value);
        }
    }

    public Map<String, Boolean> getVisibleChanges() {
        return visible;
    }

    public void setFormTitle(LocaleString title) {
        this.title = title.toString();
    }

    /**
     * This stub prints a console line, whereas the host sends the whole page's current data to the
     * client.
     */
    public void updateView() {
        Client.show("form", "refreshed " + getEntityId() + " (" + pageId + ")");
    }

    /**
     * This stub has an empty body, whereas the host's updateView(key) refreshes the named control
     * on the client with its current state.
     */
    public void updateView(String key) {
    }

    /**
     * This stub ignores the given metadata, whereas the host pushes those changes to the named
     * control on the client.
     */
    public void updateControlMetadata(String key, Map<String, Object> meta) {
    }

    /** Opens a form over this page; shown InCurrentForm it takes this page's place under the given parent. */
    public void showForm(FormShowParameter parameter) {
        FormView opener = this;
        if (parameter.getOpenStyle().getShowType() == ShowType.InCurrentForm) {
            synchronized (FormView.class) {
                PAGES.remove(pageId);
            }
            opener = parameter.getParentPageId() != null ? page(parameter.getParentPageId()) : parent;
        }
        open(parameter, opener);
    }

    public void showMessage(String message) {
        Client.show("message", message);
    }

    public void showTipNotification(String message) {
        Client.show("tip", message);
    }

    public void showErrorNotification(String message) {
        Client.show("error", message);
    }

    /**
     * The host shows a dialog and calls the listener when the user answers; this stub hands the
     * listener to Client and prints the message with its options.
     */
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        Client.confirm(this, listener);
        Client.show("confirm", message + " (" + options + ")");
    }

    public void download(String url) {
        Client.download(url);
    }

    public void returnDataToParent(Object data) {
        this.returnData = data;
        Client.show("return", data instanceof Object[] ? java.util.Arrays.deepToString((Object[]) data) : String.valueOf(data));
    }

    /**
     * This stub has an empty body, whereas the host's sendFormAction sends the given page's
     * pending client actions to the client, such as changes made to a parent page from a child.
     */
    public void sendFormAction(IFormView view) {
    }

    /** Runs an operation that the form metadata binds: beforeDoOperation, the operation, afterDoOperation. */
    public OperationResult invokeOperation(String operationKey) {
        JSONArray ops = meta.getJSONArray("operations");
        JSONObject op = null;
        for (int i = 0; ops != null && i < ops.size(); i++) {
            if (operationKey.equals(ops.getJSONObject(i).getString("key"))) {
                op = ops.getJSONObject(i);
            }
        }
        if (op == null) {
            throw new KDBizException(String.format("%s has no operation %s.", getEntityId(), operationKey));
        }
        String className = op.containsKey("class") ? op.getString("class")
                : "save".equals(op.getString("type")) ? "kd.bos.form.operate.Save" : DefaultDynamicFormOperate.class.getName();
        DefaultDynamicFormOperate operate = (DefaultDynamicFormOperate) Console.newInstance(className);
        JSONObject parameter = op.getJSONObject("parameter");
        operate.initialize(this, operationKey, new LocaleString(op.getString("name")), op.getString("permissionItemId"),
                parameter == null ? null : new HashMap<>(parameter));
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = operate.invokeOperation();
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operationKey);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    /** Closes the page: beforeClosed, then the opener's close callback. */
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        synchronized (FormView.class) {
            PAGES.remove(pageId);
            if (focus == this && parent != null && PAGES.containsKey(parent.pageId)) {
                focus = parent;
            }
        }
        Client.show("form", "closed " + getEntityId() + " (" + pageId + ")");
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (callBack == null || parent == null) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(new FormController(parent), callBack.getActionId(), returnData);
        if (callBack.getTarget() instanceof ICloseCallBack) {
            ((ICloseCallBack) callBack.getTarget()).closedCallBack(event);
            return;
        }
        for (IFormPlugin plugin : parent.plugins) {
            if (plugin.getClass().getName().equals(callBack.getClassName())) {
                plugin.closedCallBack(event);
                return;
            }
        }
        Object target = Console.newInstance(callBack.getClassName());
        if (target instanceof IFormPlugin) {
            ((IFormPlugin) target).setView(parent);
            ((IFormPlugin) target).closedCallBack(event);
        } else if (target instanceof ICloseCallBack) {
            ((ICloseCallBack) target).closedCallBack(event);
        }
    }
}
