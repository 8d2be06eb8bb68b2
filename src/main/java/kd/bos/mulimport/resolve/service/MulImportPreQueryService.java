/*
 * Prepares a multi-entity import before its conversion. One pass over the file's mapped sheets
 * records every data row of each rule (the totals), the unique values of update heads in row order
 * (getBillQueryValue, one entry per row, null where blank, so each batch of rows meets its slice of
 * values), and the values of every basedata column. The basedata values are then queried once per
 * field and match property, with the filters the scheme's plugin adds (setFilter); the records
 * found fill the cache the basedata converter reads: the permission-checked one when the
 * import_basedata_checkperm parameter is on, the plain one otherwise.
 */
package kd.bos.mulimport.resolve.service;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mulimport.extplugin.IMulImportPlugin;
import kd.bos.mulimport.extplugin.events.MulImportSearchBdEvent;
import kd.bos.mulimport.resolve.context.MulImportContext;
import kd.bos.mulimport.resolve.model.MulImportDataMappingRule;
import kd.bos.mulimport.resolve.model.MulImportFile;
import kd.bos.mulimport.resolve.model.MulImportPropColMapping;
import kd.bos.mulimport.resolve.model.MulImportResolveTypeEnum;
import kd.bos.mulimport.resolve.model.MulImportTypeEnum;
import kd.bos.mulimport.resolve.utils.MulImportConvertUtils;
import kd.bos.mulimport.result.model.MulEntityImportResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Works through one query() call on the context it is given. scanRow fills baseDataValues while
 * the file is read, and queryBaseData reads that map only after the scan has ended, so every value
 * of a search is known before the search is queried. The map is never cleared, so a second query()
 * on the same instance would query the values of both scans.
 */
public class MulImportPreQueryService {

    private static final Log log = LogFactory.getLog(MulImportPreQueryService.class);

    private final MulImportContext mulImportContext;

    /**
     * 规则+基础资料字段+匹配字段 -> 待查询的值
     */
    private final Map<BaseDataSearch, Set<String>> baseDataValues = new LinkedHashMap<>();

    public MulImportPreQueryService(MulImportContext mulImportContext) {
        this.mulImportContext = mulImportContext;
    }

    /**
     * Results and update-head lists must exist before scanRows runs, because scanRow fetches both
     * with a plain get and adds to them. An existing result for a key is reused; only its name,
     * sheet and entity type are overwritten.
     */
    public void query() throws Exception {
        List<MulImportDataMappingRule> rules = mulImportContext.getMulImportDataMappingRuleList();
        for (MulImportDataMappingRule rule : rules) {
            MulEntityImportResult result = mulImportContext.getEntityImportResult()
                    .computeIfAbsent(rule.getCurrentUniqueEntityKey(), k -> new MulEntityImportResult());
            result.setEntityName(rule.getEntityType().getDisplayName().getLocaleValue());
            result.setDataSheetName(rule.getDataSheetName());
            result.setEntityType(rule.getEntityType());
            if (isUpdateHead(rule)) {
                // Each update head starts with an empty list. Only scanRow appends to it, one
                // entry per data row, so list positions follow the order in which rows were read.
                mulImportContext.getBillQueryValue().put(rule.getCurrentUniqueEntityKey(), new ArrayList<>());
            }
        }
        scanRows(rules);
        queryBaseData();
    }

    private void scanRows(List<MulImportDataMappingRule> rules) throws Exception {
        // The try block closes the file once every sheet has been read.
        try (MulImportFile file = new MulImportFile(mulImportContext.getExcelPath(), false)) {
            EasyExcelFactory.read(file.getInputStream(), new AnalysisEventListener<Map<Integer, String>>() {
                @Override
                public void invoke(Map<Integer, String> row, AnalysisContext context) {
                    // EasyExcel numbers sheets and rows from zero, and headRowNumber(1) keeps row
                    // 0 of each sheet from reaching invoke. With a start row of 2, row 1 still
                    // arrives here and is skipped by the check below. A row is handed to every
                    // rule of its sheet whose start row it reaches.
                    int sheetNo = context.readSheetHolder().getSheetNo();
                    Integer rowIndex = context.readRowHolder().getRowIndex();
                    for (MulImportDataMappingRule rule : rules) {
                        if (rule.getDataSheetIndex() == sheetNo && rowIndex >= rule.getStartRow()) {
                            scanRow(rule, rowIndex, row);
                        }
                    }
                }

                @Override
                public void doAfterAllAnalysed(AnalysisContext context) {
                }
            }).headRowNumber(1).doReadAll();
        }
    }

    /**
     * The row index goes into a set, so a row is counted once per rule. The search key is appended
     * even when it is null, which keeps one entry per row. Only columns whose property is a
     * BasedataProp and whose cell is not blank feed the searches.
     */
    private void scanRow(MulImportDataMappingRule rule, Integer rowIndex, Map<Integer, String> row) {
        MulEntityImportResult result = MulImportConvertUtils.getEntityImportResult(mulImportContext, rule.getCurrentUniqueEntityKey());
        result.getTotalRowsIndex().add(rowIndex);
        if (isUpdateHead(rule)) {
            mulImportContext.getBillQueryValue().get(rule.getCurrentUniqueEntityKey())
                    .add(MulImportConvertUtils.covertCellToSearchKey(result, rowIndex, row, rule));
        }
        for (MulImportPropColMapping mapping : rule.getExcelCol2PropInfoMap().values()) {
            IDataEntityProperty property = rule.getEntityType().findProperty(mapping.getPropNumber());
            String value = row.get(mapping.getExcelColIndex());
            if (property instanceof BasedataProp && StringUtils.isNotBlank(value)) {
                baseDataValues.computeIfAbsent(new BaseDataSearch(rule, (BasedataProp) property, mapping.getMatchProp()),
                        k -> new LinkedHashSet<>()).add(value);
            }
        }
    }

    /**
     * Each search becomes one primary-key query on the basedata entity, then one load of the
     * records found. A record enters the cache only when its match value, turned to text by
     * covertSourceValue, is one of the collected cell texts. putIfAbsent keeps the first record
     * when two records share that text.
     */
    private void queryBaseData() {
        IMulImportPlugin plugin = mulImportContext.getPlugin();
        for (Map.Entry<BaseDataSearch, Set<String>> entry : baseDataValues.entrySet()) {
            BaseDataSearch search = entry.getKey();
            // The field's complex type must be a BasedataEntityType; the cast fails for any other
            // type.
            BasedataEntityType baseType = (BasedataEntityType) search.property.getComplexType();
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter(search.matchProp, "in", new ArrayList<>(entry.getValue())));
            if (plugin != null) {
                // 插件可追加基础资料的过滤条件
                MulImportSearchBdEvent event = new MulImportSearchBdEvent(search.rule.getMainEntityNumber(), search.property, filters);
                plugin.setFilter(event);
                filters.addAll(event.getCustomFilters());
            }
            List<Object> pks = QueryServiceHelper.queryPrimaryKeys("mulimport.basedata." + baseType.getName(), baseType.getName(),
                    filters.toArray(new QFilter[0]), null, -1);
            DynamicObject[] records = BusinessDataReader.load(pks.toArray(), baseType, Boolean.TRUE);
            log.info("[MulImport] basedata " + search.property.getName() + ": " + entry.getValue().size() + " values, "
                    + records.length + " found");
            for (DynamicObject record : records) {
                String value = MulImportConvertUtils.covertSourceValue(record.get(search.matchProp));
                if (!entry.getValue().contains(value)) {
                    continue;
                }
                // The checked key carries the field name, the main entity number and the match
                // property. The plain key is built from only the basedata entity name and the
                // value.
                if (mulImportContext.isCheckBaseDataPerm()) {
                    mulImportContext.getCheckedBaseDataDynMap().putIfAbsent(new BasedataItem(search.property.getName(),
                            search.rule.getMainEntityNumber(), baseType, null, search.matchProp, value), record);
                } else {
                    mulImportContext.getBaseDataDynMapNoCtrl().putIfAbsent(new BasedataItem(null, baseType.getName(), null, value), record);
                }
            }
        }
    }

    /**
     * Only such rules get a list in getBillQueryValue.
     */
    private static boolean isUpdateHead(MulImportDataMappingRule rule) {
        return rule.getMulImportResolveTypeEnum() == MulImportResolveTypeEnum.HEAD && rule.getImportType() != MulImportTypeEnum.NEW_IMPORT;
    }

    /**
     * 一次基础资料查询：规则、字段、匹配字段
     */
    private static final class BaseDataSearch {
        private final MulImportDataMappingRule rule;
        private final BasedataProp property;
        private final String matchProp;

        private BaseDataSearch(MulImportDataMappingRule rule, BasedataProp property, String matchProp) {
            this.rule = rule;
            this.property = property;
            this.matchProp = matchProp;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof BaseDataSearch)) {
                return false;
            }
            BaseDataSearch other = (BaseDataSearch) o;
            return rule == other.rule && property == other.property && Objects.equals(matchProp, other.matchProp);
        }

        @Override
        public int hashCode() {
            return Objects.hash(System.identityHashCode(rule), System.identityHashCode(property), matchProp);
        }
    }
}
