/*
 * Adds the list of data mapping rules to the data context and derives the first-import flag from
 * it.
 */
package kd.bos.mulimport.resolve.context;

import com.alibaba.excel.support.ExcelTypeEnum;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.mulimport.resolve.model.MulImportDataMappingRule;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 多实体导入数据处理上下文
 */
public class MulImportContext extends MulImportDataContext {

    /**
     * 映射关系
     */
    private List<MulImportDataMappingRule> mulImportDataMappingRuleList;

    public MulImportContext(String fileUrl, ExcelTypeEnum excelTypeEnum, IFormView view,
                            List<MulImportDataMappingRule> mulImportDataMappingRuleList) {
        super(fileUrl, excelTypeEnum, view);
        this.mulImportDataMappingRuleList = mulImportDataMappingRuleList;
    }

    public List<MulImportDataMappingRule> getMulImportDataMappingRuleList() {
        return mulImportDataMappingRuleList;
    }

    public void setMulImportDataMappingRuleList(List<MulImportDataMappingRule> mulImportDataMappingRuleList) {
        this.mulImportDataMappingRuleList = mulImportDataMappingRuleList;
    }

    public boolean isFirstImport() {
       // Only the first rule's flag is read, so later rules never change the result.
       // CollectionUtils.isNotEmpty handles both a null and an empty list by returning false
       // before get(0) is reached.
       return CollectionUtils.isNotEmpty(mulImportDataMappingRuleList) && mulImportDataMappingRuleList.get(0).getFirstImport();
    }

}
