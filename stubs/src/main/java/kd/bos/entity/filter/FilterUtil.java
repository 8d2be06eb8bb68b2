// Stand-in for the host platform: builds the filters of F7 selection lists.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.IRefBillField;
import kd.bos.orm.query.QFilter;

public class FilterUtil {

    /**
     * The filters of a bill field's selection list: the stand-in's fields carry no filter of their
     * own, so a new list holding the extra filters.
     */
    public static List<QFilter> buildRefBillF7QFilters(IRefBillField field, IDataModel model, String appId,
            String refEntityNumber, List<QFilter> extraFilters, String permItemId, boolean checkEnable) {
        return extraFilters == null ? new ArrayList<>() : new ArrayList<>(extraFilters);
    }
}
