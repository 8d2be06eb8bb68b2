// Stand-in for the host platform: the type of a bill or basedata, with all its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType implements Cloneable {
    private String mainOrg;
    private String appId;
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType() {
        allEntities.put(null, this);
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** This type under its name and every entry under its key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (Map.Entry<String, EntityType> e : allEntities.entrySet()) {
            if (e.getKey() != null) {
                all.put(e.getKey(), e.getValue());
            }
        }
        return all;
    }

    /** A copy of the type that shares its properties and entries. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void addEntity(EntityType entry) {
        allEntities.put(entry.getName(), entry);
    }

    /** A header field by name, or a field of any entry. */
    @Override
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty prop = getProperty(name);
        for (EntityType entry : allEntities.values()) {
            if (prop == null && entry != this) {
                prop = entry.getProperty(name);
            }
        }
        return prop;
    }
}
