// Stand-in for the host platform: the type of a bill.
package kd.bos.entity;

public class BillEntityType extends BasedataEntityType {
    private String billNo;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
        setNumberProperty(billNo);
    }
}
