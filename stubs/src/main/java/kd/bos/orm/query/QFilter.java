// Stand-in for the host platform: a query condition, evaluated in memory on data entities.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.standin.Store;

/**
 * "property cp value", with further conditions joined by and/or from left to right (a joined
 * filter counts as one bracketed term). The property is a path ("number",
 * "bizobject.number", "org.id", "entryentity.qty"); through an entry, one matching row is enough.
 * Operators: "=", "!=", "in". An unset plain field compares as its column default ("", 0, false).
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "" : cp.trim().toLowerCase();
        this.value = value;
        if (!"=".equals(this.cp) && !"!=".equals(this.cp) && !"in".equals(this.cp)) {
            throw new KDBizException("The stand-in does not know the operator " + cp);
        }
    }

    public String getProperty() {
        return property;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the data entity meets this filter and the ones joined to it, taken from left to right. */
    public boolean test(DynamicObject obj) {
        boolean result = testSelf(obj);
        for (Object[] nest : nests) {
            result = "and".equals(nest[0]) ? result && ((QFilter) nest[1]).test(obj) : result || ((QFilter) nest[1]).test(obj);
        }
        return result;
    }

    private boolean testSelf(DynamicObject obj) {
        for (Object actual : Store.resolve(obj, property)) {
            if (actual == null && !"in".equals(cp) && value != null) {
                continue;
            }
            if ("=".equals(cp) && Store.same(actual, value)
                    || "!=".equals(cp) && !Store.same(actual, value)
                    || "in".equals(cp) && actual != null && contains(actual)) {
                return true;
            }
        }
        return false;
    }

    private boolean contains(Object actual) {
        Collection<?> values;
        if (value instanceof Collection) {
            values = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            values = Arrays.asList((Object[]) value);
        } else {
            values = Arrays.asList(value);
        }
        for (Object v : values) {
            if (Store.same(actual, v)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property).append(' ').append(cp).append(' ').append(value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
