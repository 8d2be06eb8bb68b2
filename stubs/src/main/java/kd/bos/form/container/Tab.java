// Stand-in for the host platform: a tab of pages (keys from the control's "pages" in the form metadata); one page is current.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.standin.ConsoleControl;
import kd.bos.standin.Metadata;

/** select &lt;tab&gt; &lt;n&gt; on the console: the user clicks the n-th page (from 0). */
public class Tab extends Control implements ConsoleControl {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** The key of the current page: the first page until another is made current. */
    public String getCurrentTab() {
        if (currentTab == null) {
            List<String> pages = pages();
            currentTab = pages.isEmpty() ? null : pages.get(0);
        }
        return currentTab;
    }

    /** Makes the page current; the tab's listeners hear of it. */
    public void activeTab(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener listener : new ArrayList<>(listeners)) {
            listener.tabSelected(e);
        }
    }

    @Override
    public void select(int[] rows) {
        List<String> pages = pages();
        if (rows.length != 1 || rows[0] < 0 || rows[0] >= pages.size()) {
            throw new IllegalArgumentException(getKey() + " has the pages " + pages + "; select one by its index");
        }
        activeTab(pages.get(rows[0]));
    }

    @Override
    public String describe() {
        return getCurrentTab() == null ? null : "current page " + getCurrentTab();
    }

    private List<String> pages() {
        List<String> pages = new ArrayList<>();
        JSONArray controls = Metadata.json(getView().getEntityId()).getJSONArray("controls");
        for (int i = 0; controls != null && i < controls.size(); i++) {
            JSONObject control = controls.getJSONObject(i);
            JSONArray keys = control.getJSONArray("pages");
            if (getKey().equals(control.getString("key")) && keys != null) {
                for (int j = 0; j < keys.size(); j++) {
                    pages.add(keys.getString(j));
                }
            }
        }
        return pages;
    }
}
