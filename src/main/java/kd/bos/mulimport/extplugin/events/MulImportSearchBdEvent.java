/*
 * Event handed to the plugin's base data filter hook. It exposes the main entity name, the base
 * data field being resolved and the existing filters, and it collects the extra filters a plugin
 * adds.
 */
package kd.bos.mulimport.extplugin.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.IBasedataField;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class MulImportSearchBdEvent {
    private String mainEntityName;
    private IBasedataField property;
    private List<QFilter> filters;
    /**
     * Starts empty, so addCustomFilter needs no null check; the caller reads the additions back
     * through getCustomFilters.
     */
    private List<QFilter> customFilters =  new ArrayList<QFilter>();

    public MulImportSearchBdEvent(String mainEntityName, IBasedataField property, List<QFilter> filters) {
        this.mainEntityName = mainEntityName;
        this.property = property;
        this.filters = filters;
    }

    public final List<QFilter> getFilters() {
        return this.filters;
    }

    public String getMainEntityName() {
        return mainEntityName;
    }

    public IBasedataField getProperty() {
        return property;
    }

    public void addCustomFilter(QFilter filter) {
        customFilters.add(filter);
    }

    public List<QFilter> getCustomFilters() {
        return customFilters;
    }
}
