// Stand-in for the host platform: the page of a bill or basedata.
package kd.bos.standin;

import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;

public class BillView extends FormView implements IBillView {

    BillView(FormShowParameter showParameter, FormView parent) {
        super(showParameter, parent);
    }
}
