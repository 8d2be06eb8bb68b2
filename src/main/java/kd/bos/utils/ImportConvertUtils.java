/*
 * Converts primary keys read from import data into the Java type of an entity's key and collects
 * them in a ConvertResult. convertId wraps one value in a one-element list for convertIds.
 * convertIds converts the values in order and stops at the first that fails to parse, returning
 * the keys converted so far plus a message naming displayName and the bad value.
 */
package kd.bos.utils;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * Converts primary keys read from import data (texts or numbers) to the Java type of an entity's
 * primary key.
 */
public class ImportConvertUtils {

    public static ConvertResult convertIds(List<Object> ids, Class<?> pkType, String displayName) {
        ConvertResult result = new ConvertResult();
        for (Object id : ids) {
            try {
                result.getIds().add(convert(id, pkType));
            } catch (NumberFormatException e) {
                result.setErrMsg(String.format(ResManager.loadKDString("%1$s的内码“%2$s”格式不正确。", "ImportConvertUtils_0", "bos-import"), displayName, id));
                return result;
            }
        }
        return result;
    }

    public static ConvertResult convertId(Object id, Class<?> pkType, String displayName) {
        return convertIds(Collections.singletonList(id), pkType, displayName);
    }

    /**
     * A null id gives null. Long and Integer keys are parsed from the trimmed text unless the
     * value already has that type, so " 12 " becomes 12L. String keys get the trimmed text, and
     * any other key type keeps the value as given.
     */
    private static Object convert(Object id, Class<?> pkType) {
        String text = id == null ? null : id.toString().trim();
        if (text == null) {
            return null;
        }
        if (pkType == Long.class || pkType == long.class) {
            return id instanceof Long ? id : Long.valueOf(text);
        }
        if (pkType == Integer.class || pkType == int.class) {
            return id instanceof Integer ? id : Integer.valueOf(text);
        }
        return pkType == String.class ? text : id;
    }
}
