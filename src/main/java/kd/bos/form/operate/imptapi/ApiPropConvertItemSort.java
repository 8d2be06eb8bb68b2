package kd.bos.form.operate.imptapi;

import java.util.Comparator;
import java.util.List;

/**
 * Orders the values of a row by their converters' sequence (ApiPropConvertSeq); values of the same
 * sequence by their field's place in the given convert order, fields not in it last. Values
 * without a converter come last.
 */
public class ApiPropConvertItemSort implements Comparator<ApiPropConvertItem> {
    private final List<String> dataConvertOrder;

    public ApiPropConvertItemSort() {
        this(null);
    }

    public ApiPropConvertItemSort(List<String> dataConvertOrder) {
        this.dataConvertOrder = dataConvertOrder;
    }

    @Override
    public int compare(ApiPropConvertItem a, ApiPropConvertItem b) {
        int result = Integer.compare(seq(a), seq(b));
        return result != 0 ? result : Integer.compare(order(a), order(b));
    }

    private static int seq(ApiPropConvertItem item) {
        return item.getPropConverter() == null ? Integer.MAX_VALUE : item.getPropConverter().getConvertSeq();
    }

    private int order(ApiPropConvertItem item) {
        if (dataConvertOrder == null || item.getPropConverter() == null || item.getPropConverter().getProp() == null) {
            return Integer.MAX_VALUE;
        }
        int index = dataConvertOrder.indexOf(item.getPropConverter().getProp().getName());
        return index < 0 ? Integer.MAX_VALUE : index;
    }
}
