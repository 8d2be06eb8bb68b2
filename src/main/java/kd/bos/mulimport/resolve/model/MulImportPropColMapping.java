/*
 * One column of a sheet mapped to a property of the rule's entity: the column's index and title,
 * the property, the order of its conversion and, for a basedata property, the property of the
 * referenced basedata that the cell's value is matched against.
 */
package kd.bos.mulimport.resolve.model;

public class MulImportPropColMapping {

    private final Integer excelColIndex;

    private final String colName;

    private final String propNumber;

    private final MulImportConvertSeqEnum convertSeq;

    /**
     * 基础资料的匹配字段，如number、name、id
     */
    private final String matchProp;

    public MulImportPropColMapping(Integer excelColIndex, String colName, String propNumber,
                                   MulImportConvertSeqEnum convertSeq, String matchProp) {
        this.excelColIndex = excelColIndex;
        this.colName = colName;
        this.propNumber = propNumber;
        this.convertSeq = convertSeq;
        this.matchProp = matchProp;
    }

    public Integer getExcelColIndex() {
        return excelColIndex;
    }

    public String getColName() {
        return colName;
    }

    public String getPropNumber() {
        return propNumber;
    }

    public MulImportConvertSeqEnum getConvertSeq() {
        return convertSeq;
    }

    public String getMatchProp() {
        return matchProp;
    }
}
