/*
 * The order in which a row's columns are converted: lower first. The main org goes before the
 * other fields, whose basedata lookups may depend on it.
 */
package kd.bos.mulimport.resolve.model;

public enum MulImportConvertSeqEnum {

    /**
     * 主业务组织
     */
    MAIN_ORG(1),

    /**
     * 其他字段
     */
    COMMON(10);

    private final int seq;

    MulImportConvertSeqEnum(int seq) {
        this.seq = seq;
    }

    public int getSeq() {
        return seq;
    }
}
