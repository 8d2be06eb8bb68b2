package kd.bos.form.impt.basecache;

import java.util.Map;

/**
 * One source row of import data, with the source row of its parent entity (null on the head).
 */
public class ImportSourceObject {
    private final Map<String, Object> sourceObj;
    private final ImportSourceObject parent;

    public ImportSourceObject(Map<String, Object> sourceObj, ImportSourceObject parent) {
        this.sourceObj = sourceObj;
        this.parent = parent;
    }
}
