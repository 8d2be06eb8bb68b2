package kd.bos.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.impt.basecache.ImportSourceObject;

/**
 * The date by which basedata with a name history is matched on import.
 */
public class ImportNameVersionHandler {

    /**
     * The version date of a row as text. The entities here keep no name history, so there is none
     * and the current records are matched.
     */
    public static String getVersionControl(DynamicObjectType rowType, ImportSourceObject sourceObject) {
        return null;
    }

    public static Date parseVersionControlDate(String versionControl) {
        if (StringUtils.isBlank(versionControl)) {
            return null;
        }
        try {
            return new SimpleDateFormat(versionControl.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(versionControl);
        } catch (ParseException e) {
            return null;
        }
    }
}
