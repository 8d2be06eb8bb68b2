// Stand-in for the host platform: a list of the records of an entity ("entity" of the control in the form metadata), whose rows the user selects and whose links the user clicks.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PackageDataEvent;
import kd.bos.form.events.PackageDataListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.ConsoleControl;
import kd.bos.standin.FormView;
import kd.bos.standin.Metadata;
import kd.bos.standin.Store;

/**
 * The control's metadata may also give "filters" (the list's own filters, as
 * [{"property": .., "cp": .., "value": ..}], which setFilter may drop) and "columns" (the field
 * keys shown). The rows are queried when first needed and on refreshData: the list's plug-ins get
 * setFilter, then the stored records that pass the filters, the plug-ins' custom filters, the
 * filters of the tree node clicked beside the list and the query filter are the rows, in saving
 * order.
 */
public class BillList extends Control implements ConsoleControl {
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private FilterParameter queryFilterParameter;
    private final List<QFilter> treeFilters = new ArrayList<>();
    private boolean multi = true;
    private List<DynamicObject> rows;
    private final List<Integer> selectedRows = new ArrayList<>();
    private int focusRow = -1;

    /** The entity whose records the list shows. */
    public String getEntityId() {
        JSONObject meta = controlMeta();
        String entityId = meta == null ? null : meta.getString("entity");
        if (entityId == null) {
            throw new IllegalStateException("The list " + getKey() + " of " + getView().getEntityId() + " names no entity");
        }
        return entityId;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(getEntityId());
    }

    public void setQueryFilterParameter(FilterParameter queryFilterParameter) {
        this.queryFilterParameter = queryFilterParameter;
    }

    /** The filters of the tree node the user clicked in the tree beside the list; none: all rows. */
    public void setTreeFilters(List<QFilter> filters) {
        treeFilters.clear();
        treeFilters.addAll(filters);
    }

    /** Whether the user may select more than one row. */
    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** Queries the rows again; the selection is cleared. */
    public void refreshData() {
        List<QFilter> qFilters = new ArrayList<>();
        JSONObject meta = controlMeta();
        JSONArray filters = meta == null ? null : meta.getJSONArray("filters");
        for (int i = 0; filters != null && i < filters.size(); i++) {
            JSONObject f = filters.getJSONObject(i);
            qFilters.add(new QFilter(f.getString("property"), f.containsKey("cp") ? f.getString("cp") : "=", f.get("value")));
        }
        SetFilterEvent e = new SetFilterEvent(this, qFilters);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.setFilter(e);
        }
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        all.addAll(treeFilters);
        if (queryFilterParameter != null && queryFilterParameter.getFilter() != null) {
            all.add(queryFilterParameter.getFilter());
        }
        rows = Store.find(getEntityId(), all.toArray(new QFilter[0]));
        selectedRows.clear();
        focusRow = -1;
    }

    /** Selects the one row (from 0), and makes it the focused row if focus; nothing when there is no such row. */
    public void selectRows(int row, boolean focus) {
        if (row < 0 || row >= rows().size()) {
            return;
        }
        selectedRows.clear();
        selectedRows.add(row);
        if (focus) {
            focusRow = row;
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (int row : selectedRows) {
            selected.add(new ListSelectedRow(rows().get(row).getPkValue()));
        }
        return selected;
    }

    /** The focused row, else the last selected one; null when there is neither. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        int row = focusRow >= 0 ? focusRow : selectedRows.isEmpty() ? -1 : selectedRows.get(selectedRows.size() - 1);
        return row < 0 ? null : new ListSelectedRow(rows().get(row).getPkValue());
    }

    public Object getFocusRowPkId() {
        return focusRow < 0 ? null : rows().get(focusRow).getPkValue();
    }

    /** The user selects rows; the last becomes the focused row. */
    @Override
    public void select(int[] indexes) {
        if (!multi && indexes.length > 1) {
            throw new IllegalArgumentException("The list " + getKey() + " takes one row only");
        }
        for (int row : indexes) {
            checkRow(row);
        }
        selectedRows.clear();
        for (int row : indexes) {
            selectedRows.add(row);
        }
        focusRow = indexes.length == 0 ? -1 : indexes[indexes.length - 1];
    }

    /** The user clicks the link of a field in a row: the row is selected and focused, then the hyperlink listeners and the list plug-ins hear of it. */
    @Override
    public void hyperLinkClick(String fieldName, int row) {
        checkRow(row);
        select(new int[] {row});
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkClickListeners)) {
            listener.hyperLinkClick(e);
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs();
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.billListHyperLinkClick(args);
        }
    }

    /** The rows as the client gets them: each cell goes through the package-data listeners. */
    @Override
    public String describe() {
        List<DynamicObject> list = rows();
        StringBuilder text = new StringBuilder(list.size() + " rows of " + getEntityId());
        if (!selectedRows.isEmpty()) {
            text.append(", selected ").append(selectedRows);
        }
        JSONObject meta = controlMeta();
        JSONArray columns = meta == null ? null : meta.getJSONArray("columns");
        for (int i = 0; i < list.size(); i++) {
            DynamicObject row = list.get(i);
            List<String> cells = new ArrayList<>();
            for (int c = 0; columns != null && c < columns.size(); c++) {
                String key = columns.getString(c);
                PackageDataEvent e = new PackageDataEvent(new AbstractColumnDesc(key) {
                }, row, cell(row.containsProperty(key) ? row.get(key) : null));
                for (PackageDataListener listener : packageDataListeners) {
                    listener.packageData(e);
                }
                cells.add(key + "=" + e.getFormatValue());
            }
            text.append("\n      ").append(i).append(selectedRows.contains(i) ? " * " : "   ")
                    .append(columns == null ? String.valueOf(row.getPkValue()) : String.join(", ", cells));
        }
        return text.toString();
    }

    private List<DynamicObject> rows() {
        if (rows == null) {
            refreshData();
        }
        return rows;
    }

    private void checkRow(int row) {
        if (row < 0 || row >= rows().size()) {
            throw new IllegalArgumentException("The list " + getKey() + " has no row " + row + " (" + rows().size() + " rows)");
        }
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> plugins = new ArrayList<>();
        if (getView() instanceof FormView) {
            for (IFormPlugin plugin : ((FormView) getView()).getPlugins()) {
                if (plugin instanceof AbstractListPlugin) {
                    plugins.add((AbstractListPlugin) plugin);
                }
            }
        }
        return plugins;
    }

    private JSONObject controlMeta() {
        JSONArray controls = Metadata.json(getView().getEntityId()).getJSONArray("controls");
        for (int i = 0; controls != null && i < controls.size(); i++) {
            if (getKey().equals(controls.getJSONObject(i).getString("key"))) {
                return controls.getJSONObject(i);
            }
        }
        return null;
    }

    /** A cell's text: a record by its number, an entry by its row count. */
    private static String cell(Object value) {
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).size() + " rows";
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return ref.containsProperty("number") && ref.get("number") != null ? ref.getString("number") : String.valueOf(ref.getPkValue());
        }
        return value == null ? "" : String.valueOf(value);
    }
}
