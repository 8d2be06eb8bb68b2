/*
 * Builds the mapping rules of an import file by matching its sheets to the chosen entities
 * (auto-match). A sheet named as a chosen entity (its number or name) holds that entity's heads; a
 * sheet named as an entry or sub-entry of a chosen entity (its key or name) holds those rows, and
 * is linked to the entity's head sheet or the entry's sheet. Sheets matching nothing are left out.
 * The first row of a sheet is its header: a column titled as a property (key or name) maps to it,
 * "property.matchProperty" picks the property of a basedata that the cell is matched against
 * (number by default). The contact columns are titled 单据关联 (the bill's link value: on a head
 * sheet its own, on an entry sheet its parent's) and 分录关联 (the entry row's link value: on an
 * entry sheet its own, on a sub-entry sheet its parent's). For update imports a head row is matched
 * by the entity's number property (a bill's number), an entry row by its seq.
 */
package kd.bos.mulimport.resolve.service;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.exception.ExcelAnalysisStopSheetException;
import com.alibaba.excel.read.metadata.holder.ReadSheetHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.mulimport.resolve.convert.MulImportPropConvertFactory;
import kd.bos.mulimport.resolve.model.MulImportConvertSeqEnum;
import kd.bos.mulimport.resolve.model.MulImportDataMappingRule;
import kd.bos.mulimport.resolve.model.MulImportPropColMapping;
import kd.bos.mulimport.resolve.model.MulImportResolveTypeEnum;
import kd.bos.mulimport.resolve.model.MulImportTypeEnum;

public class MulImportMappingRuleService {

    private static final String BOS_IMPORT = "bos-import";

    /**
     * 分录行的唯一值：行号
     */
    private static final String ENTRY_QUERY_KEY = "seq";

    private final String billContactTitle = ResManager.loadKDString("单据关联", "MulImportMappingRuleService_0", BOS_IMPORT);

    private final String entryContactTitle = ResManager.loadKDString("分录关联", "MulImportMappingRuleService_1", BOS_IMPORT);

    /**
     * The rules of the file's sheets for the entities, heads and their child rules alike, in sheet
     * order; a child rule is also among the contact rules of its parent.
     */
    public List<MulImportDataMappingRule> buildRules(String excelPath, List<String> entityNumbers, MulImportTypeEnum importType) {
        Map<Integer, String> sheetNames = new TreeMap<>();
        Map<Integer, Map<Integer, String>> sheetHeads = new TreeMap<>();
        readHeads(excelPath, sheetNames, sheetHeads);

        List<MulImportDataMappingRule> rules = new ArrayList<>();
        Map<String, MulImportDataMappingRule> rulesByKey = new LinkedHashMap<>();
        // 先匹配单据头，再匹配分录与子分录，子sheet需要找到父sheet的规则
        for (MulImportResolveTypeEnum level : MulImportResolveTypeEnum.values()) {
            for (Map.Entry<Integer, String> sheet : sheetNames.entrySet()) {
                MulImportDataMappingRule rule = matchSheet(sheet.getValue(), level, entityNumbers, rulesByKey);
                if (rule == null || rulesByKey.containsKey(rule.getCurrentUniqueEntityKey())) {
                    continue;
                }
                rule.setDataSheetIndex(sheet.getKey());
                rule.setDataSheetName(sheet.getValue());
                rule.setImportType(importType);
                mapColumns(rule, sheetHeads.getOrDefault(sheet.getKey(), new TreeMap<>()));
                rulesByKey.put(rule.getCurrentUniqueEntityKey(), rule);
                if (rule.getParentUniqueEntityKey() != null) {
                    rulesByKey.get(rule.getParentUniqueEntityKey()).getContactRules().add(rule);
                }
            }
        }
        rules.addAll(rulesByKey.values());
        rules.sort((a, b) -> Integer.compare(a.getDataSheetIndex(), b.getDataSheetIndex()));
        return rules;
    }

    /**
     * The names and header rows of the file's sheets; a sheet without a header row has no header.
     */
    private void readHeads(String excelPath, Map<Integer, String> sheetNames, Map<Integer, Map<Integer, String>> sheetHeads) {
        EasyExcelFactory.read(excelPath, new AnalysisEventListener<Map<Integer, String>>() {
            @Override
            public void invokeHeadMap(Map<Integer, String> headMap, AnalysisContext context) {
                ReadSheetHolder sheet = context.readSheetHolder();
                sheetNames.put(sheet.getSheetNo(), sheet.getSheetName());
                sheetHeads.put(sheet.getSheetNo(), new TreeMap<>(headMap));
                // 只需表头
                throw new ExcelAnalysisStopSheetException();
            }

            @Override
            public void invoke(Map<Integer, String> row, AnalysisContext context) {
                throw new ExcelAnalysisStopSheetException();
            }

            @Override
            public void doAfterAllAnalysed(AnalysisContext context) {
            }
        }).headRowNumber(1).doReadAll();
    }

    /**
     * The rule of a sheet at the given level: a head sheet names a chosen entity; an entry sheet
     * names an entry of an entity whose head sheet has a rule; a sub-entry sheet names a sub-entry
     * whose entry's sheet has a rule.
     */
    private MulImportDataMappingRule matchSheet(String sheetName, MulImportResolveTypeEnum level, List<String> entityNumbers,
                                                Map<String, MulImportDataMappingRule> rulesByKey) {
        for (String entityNumber : entityNumbers) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (level == MulImportResolveTypeEnum.HEAD) {
                if (nameMatches(sheetName, mainType.getName(), mainType.getDisplayName().getLocaleValue())) {
                    MulImportDataMappingRule rule = newRule(level, mainType, entityNumber, entityNumber, entityNumber);
                    rule.setQueryKey(mainType instanceof BasedataEntityType ? ((BasedataEntityType) mainType).getNumberProperty() : null);
                    return rule;
                }
                continue;
            }
            for (EntityType entry : mainType.getAllEntities().values()) {
                boolean isSub = entry instanceof SubEntryType;
                if (!(entry instanceof EntryType) || isSub != (level == MulImportResolveTypeEnum.SUB_ENTRY)
                        || !nameMatches(sheetName, entry.getName(), entry.getDisplayName().getLocaleValue())) {
                    continue;
                }
                String parentKey = isSub ? entityNumber + "." + entry.getParent().getName() : entityNumber;
                if (!rulesByKey.containsKey(parentKey)) {
                    continue;
                }
                MulImportDataMappingRule rule = newRule(level, entry, entityNumber, entry.getName(), entityNumber + "." + entry.getName());
                rule.setParentUniqueEntityKey(parentKey);
                rule.setQueryKey(ENTRY_QUERY_KEY);
                return rule;
            }
        }
        return null;
    }

    private MulImportDataMappingRule newRule(MulImportResolveTypeEnum level, EntityType entityType, String mainEntityNumber,
                                             String currentEntityNumber, String uniqueKey) {
        MulImportDataMappingRule rule = new MulImportDataMappingRule();
        rule.setMulImportResolveTypeEnum(level);
        rule.setEntityType(entityType);
        rule.setMainEntityNumber(mainEntityNumber);
        rule.setCurrentEntityNumber(currentEntityNumber);
        rule.setCurrentUniqueEntityKey(uniqueKey);
        rule.setStartRow(1);
        return rule;
    }

    /**
     * Maps the header's columns: contact columns, then properties of the rule's entity that can be
     * imported; the unique-value column is the one mapped to the rule's query key.
     */
    private void mapColumns(MulImportDataMappingRule rule, Map<Integer, String> head) {
        MulImportResolveTypeEnum level = rule.getMulImportResolveTypeEnum();
        String ownContact = level == MulImportResolveTypeEnum.HEAD ? billContactTitle
                : level == MulImportResolveTypeEnum.ENTRY ? entryContactTitle : null;
        String parentContact = level == MulImportResolveTypeEnum.ENTRY ? billContactTitle
                : level == MulImportResolveTypeEnum.SUB_ENTRY ? entryContactTitle : null;
        EntityType entityType = rule.getEntityType();
        for (Map.Entry<Integer, String> column : head.entrySet()) {
            String title = column.getValue() == null ? "" : column.getValue().trim();
            Integer col = column.getKey();
            if (title.isEmpty()) {
                continue;
            }
            if (title.equals(ownContact)) {
                rule.setContactFieldCol(col);
                continue;
            }
            if (title.equals(parentContact)) {
                rule.setParentContactFieldCol(col);
                continue;
            }
            MulImportPropColMapping mapping = mapProperty(entityType, col, title);
            if (mapping == null) {
                continue;
            }
            rule.getExcelCol2PropInfoMap().put(col, mapping);
            if (StringUtils.equals(mapping.getPropNumber(), rule.getQueryKey()) && rule.getUniqueValueCols().isEmpty()) {
                rule.getUniqueValueCols().add(col);
            }
        }
    }

    /**
     * The mapping of a column titled "property" or "property.matchProperty", or null when the title
     * names no property of the entity that can be imported.
     */
    private MulImportPropColMapping mapProperty(EntityType entityType, Integer col, String title) {
        IDataEntityProperty property = findProperty(entityType, title);
        String matchTitle = null;
        if (property == null && title.contains(".")) {
            property = findProperty(entityType, title.substring(0, title.indexOf('.')).trim());
            matchTitle = title.substring(title.indexOf('.') + 1).trim();
        }
        if (property == null || property instanceof PKFieldProp || property instanceof DynamicCollectionProperty
                || !MulImportPropConvertFactory.isSupported(property)) {
            return null;
        }
        String matchProp = null;
        if (property instanceof BasedataProp) {
            BasedataEntityType baseType = (BasedataEntityType) ((BasedataProp) property).getComplexType();
            matchProp = baseType.getNumberProperty();
            if (matchTitle != null) {
                IDataEntityProperty match = findProperty(baseType, matchTitle);
                if (match == null) {
                    return null;
                }
                matchProp = match.getName();
            }
        } else if (matchTitle != null) {
            return null;
        }
        MulImportConvertSeqEnum seq = property instanceof MainOrgProp ? MulImportConvertSeqEnum.MAIN_ORG : MulImportConvertSeqEnum.COMMON;
        return new MulImportPropColMapping(col, title, property.getName(), seq, matchProp);
    }

    /**
     * A property of the type itself (not of its entries) by key or name.
     */
    private IDataEntityProperty findProperty(EntityType entityType, String title) {
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (nameMatches(title, property.getName(), property.getDisplayName() == null ? null : property.getDisplayName().getLocaleValue())) {
                return property;
            }
        }
        return null;
    }

    private static boolean nameMatches(String text, String key, String name) {
        String value = text == null ? "" : text.trim();
        return value.equalsIgnoreCase(key) || (StringUtils.isNotBlank(name) && value.equals(name.trim()));
    }
}
