/*
 * The base of the converters that write one cell's text into one property of a converted row.
 * The factory creates a converter per property and hands it the import context; init gives it the
 * row being read, the sheet's rule, the converted data the row belongs to and the column mapping
 * (the converters work on the cell's text, so the cell itself is not kept). A converter reports a value it cannot convert with addErrorInfo, which records the
 * message against the row in the rule's result, so the row fails.
 */
package kd.bos.mulimport.resolve.convert;

import com.alibaba.excel.metadata.data.ReadCellData;
import com.alibaba.excel.read.metadata.holder.ReadRowHolder;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.mulimport.resolve.context.MulImportContext;
import kd.bos.mulimport.resolve.model.MulImportConvertData;
import kd.bos.mulimport.resolve.model.MulImportDataMappingRule;
import kd.bos.mulimport.resolve.model.MulImportPropColMapping;
import kd.bos.mulimport.resolve.utils.MulImportConvertUtils;

public abstract class MulImportPropConvert {

    private final IDataEntityProperty property;

    private MulImportContext mulImportContext;

    private ReadRowHolder rowHolder;

    private MulImportDataMappingRule curSheetInfo;

    private MulImportConvertData convertedData;

    private MulImportPropColMapping propColMapping;

    public MulImportPropConvert(IDataEntityProperty property) {
        this.property = property;
    }

    void setMulImportContext(MulImportContext mulImportContext) {
        this.mulImportContext = mulImportContext;
    }

    public void init(ReadRowHolder rowHolder, MulImportDataMappingRule curSheetInfo, MulImportConvertData convertedData,
                     MulImportPropColMapping propColMapping, ReadCellData<?> cellData) {
        this.rowHolder = rowHolder;
        this.curSheetInfo = curSheetInfo;
        this.convertedData = convertedData;
        this.propColMapping = propColMapping;
    }

    /**
     * 将单元格的值转换后设置到数据包
     * @param data 行数据包（单据头或分录行）
     * @param value 单元格文本
     */
    public abstract void setValue(DynamicObject data, String value);

    public MulImportContext getMulImportContext() {
        return mulImportContext;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public MulImportDataMappingRule getCurSheetInfo() {
        return curSheetInfo;
    }

    public MulImportPropColMapping getPropColMapping() {
        return propColMapping;
    }

    /**
     * Null for a head row of a sheet without a contact column.
     */
    public MulImportConvertData getConvertedData() {
        return convertedData;
    }

    @SuppressWarnings("unchecked")
    public Map<Integer, String> getCurRowData() {
        return (Map<Integer, String>) rowHolder.getCurrentRowAnalysisResult();
    }

    /**
     * 记录当前行的错误信息
     */
    protected void addErrorInfo(String errorInfo) {
        MulImportConvertUtils.getEntityImportResult(mulImportContext, curSheetInfo.getCurrentUniqueEntityKey())
                .recodeErrorInfo(rowHolder.getRowIndex(), errorInfo);
    }
}
