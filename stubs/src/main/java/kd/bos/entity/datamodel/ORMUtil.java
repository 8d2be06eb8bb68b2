// Stand-in for the host platform: data lookups of the model: administrative divisions by full name.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Metadata;
import kd.bos.standin.Store;

public class ORMUtil {
    /** The entity of the administrative divisions; the stand-in has them only when its metadata is registered. */
    private static final String ADMIN_DIVISION = "bos_admindivision";

    /**
     * The id of the administrative division with the full name (its levels joined by "_", as
     * "Country_Province_City"), or null when there is none.
     */
    public static Object getAdminDivisionByName(String fullName) {
        if (fullName == null || !Metadata.exists(ADMIN_DIVISION)) {
            return null;
        }
        List<DynamicObject> found = Store.find(ADMIN_DIVISION, new QFilter("fullname", "=", fullName));
        return found.isEmpty() ? null : found.get(0).getPkValue();
    }
}
