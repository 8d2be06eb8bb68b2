package kd.bos.form.operate.imptapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.orm.query.QFilter;

/**
 * The filters of one basedata lookup, with the texts that name each searched value in messages.
 */
public class ApiFilter {
    private final List<QFilter> filters = new ArrayList<>();
    private final Map<BasedataItem, String> searchName = new HashMap<>();
    private final Map<BasedataItem, String> filterDesc = new HashMap<>();
    private final List<String> commonfilterDesc = new ArrayList<>();

    public List<QFilter> getFilters() {
        return filters;
    }

    public Map<BasedataItem, String> getSearchName() {
        return searchName;
    }

    public Map<BasedataItem, String> getFilterDesc() {
        return filterDesc;
    }

    /** Descriptions of the filters that apply to every value, for the messages. */
    public List<String> getCommonfilterDesc() {
        return commonfilterDesc;
    }

    /** All filters joined with and; null when there is none. */
    public QFilter toQFilter() {
        QFilter result = null;
        for (QFilter filter : filters) {
            result = result == null ? filter : result.and(filter);
        }
        return result;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }
}
