// Stand-in for the host platform: the type of a basedata (and of a bill, which the callers treat alike).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private String numberProperty = "number";
    private String nameProperty = "name";
    private String forbidStatus;
    private int masteridType;
    private String masteridPropName;

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public String getForbidStatus() {
        return forbidStatus;
    }

    public void setForbidStatus(String forbidStatus) {
        this.forbidStatus = forbidStatus;
    }

    public int getMasteridType() {
        return masteridType;
    }

    public String getMasteridPropName() {
        return masteridPropName;
    }
}
