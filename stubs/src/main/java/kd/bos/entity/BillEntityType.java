// Stand-in for the host platform: the type of a bill.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MainOrgProp;

public class BillEntityType extends BasedataEntityType {
    private String billNo;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
        setNumberProperty(billNo);
    }

    /** The main org field of the bill, or null when it has none. */
    public MainOrgProp getMainOrgProperty() {
        IDataEntityProperty prop = getMainOrg() == null ? null : getProperty(getMainOrg());
        return prop instanceof MainOrgProp ? (MainOrgProp) prop : null;
    }
}
