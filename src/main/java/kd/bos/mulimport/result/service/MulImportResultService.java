/*
 * Sums up a finished multi-entity import: the counts of each head entity for the end page, the
 * sheets holding rows that no head took up, the error file, and the bos_multi_import_result
 * record. The error file holds, per sheet with failed or ignored rows, the sheet's header and those
 * rows, as text, with the rows' messages in a last column; it can be corrected and imported again.
 */
package kd.bos.mulimport.result.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mulimport.resolve.context.MulImportContext;
import kd.bos.mulimport.resolve.model.MulEntityImportingInfo;
import kd.bos.mulimport.resolve.model.MulImportDataMappingRule;
import kd.bos.mulimport.resolve.model.MulImportResolveTypeEnum;
import kd.bos.mulimport.result.model.MulCovertRow;
import kd.bos.mulimport.result.model.MulEntityImportResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Reads only the per-rule results held in the context. It expects one result for each rule's
 * unique entity key, as MulImportPreQueryService.query creates them; otherwise getResult returns
 * null and its callers fail on it.
 */
public class MulImportResultService {

    private static final String BOS_IMPORT = "bos-import";

    private static final String RESULT_ENTITY = "bos_multi_import_result";

    private final MulImportContext mulImportContext;

    public MulImportResultService(MulImportContext mulImportContext) {
        this.mulImportContext = mulImportContext;
    }

    /**
     * One row per head entity, in sheet order: rows converted, data rows, succeeded and failed.
     */
    public List<MulEntityImportingInfo> getImportingInfos() {
        // Succeeded is converted minus failed, and failed also counts rows marked by setFailedRow
        // that have no converted row. Example: 10 data rows, 8 converted, 2 of those failed gives
        // converted 8, total 10, succeeded 6, failed 2. The last argument numbers head entities
        // only: 0, 1, 2 and so on.
        List<MulEntityImportingInfo> infos = new ArrayList<>();
        int index = 0;
        for (MulImportDataMappingRule rule : mulImportContext.getMulImportDataMappingRuleList()) {
            if (rule.getMulImportResolveTypeEnum() != MulImportResolveTypeEnum.HEAD) {
                continue;
            }
            MulEntityImportResult result = getResult(rule);
            int covert = result.getCovertRows().size();
            int failed = result.getFailed();
            infos.add(new MulEntityImportingInfo(covert, rule.getMainEntityNumber(), result.getEntityName(),
                    result.getTotalRowsIndex().size(), covert - failed, failed, index++));
        }
        return infos;
    }

    /**
     * The sheets with data rows that no converted row of their parent sheet took up.
     */
    public List<String> getIgnoreSheetNames() {
        // The set keeps rule order and lists a sheet name once when several rules share it.
        Set<String> names = new LinkedHashSet<>();
        for (MulImportDataMappingRule rule : mulImportContext.getMulImportDataMappingRuleList()) {
            if (!getIgnoredRows(rule).isEmpty()) {
                names.add(rule.getDataSheetName());
            }
        }
        return new ArrayList<>(names);
    }

    /**
     * The data rows of a child rule's sheet that no converted row of its parent sheet took up; none
     * for a head rule.
     */
    private Set<Integer> getIgnoredRows(MulImportDataMappingRule rule) {
        // Example: data rows {3, 4, 5} with converted rows for 3 and 5 leave {4}.
        Set<Integer> ignored = new LinkedHashSet<>();
        if (rule.getMulImportResolveTypeEnum() == MulImportResolveTypeEnum.HEAD) {
            return ignored;
        }
        MulEntityImportResult result = getResult(rule);
        ignored.addAll(result.getTotalRowsIndex());
        for (MulCovertRow row : result.getCovertRows()) {
            ignored.remove(row.getRowIndex());
        }
        return ignored;
    }

    /**
     * Writes the error file into the file service and returns its path; null when no row has an
     * error and none was ignored.
     */
    public String writeErrorFile() throws IOException {
        // Sheets appear in rule order, and the TreeMap puts rows in ascending index. An ignored
        // row gets the fixed message only when no message was recorded for it, since putIfAbsent
        // keeps recorded ones. Each sheet with messages is created under its rule's sheet name.
        // Such rules therefore need distinct names, because POI rejects a sheet name already in
        // the workbook.
        boolean hasError = false;
        try (InputStream in = new FileInputStream(mulImportContext.getExcelPath());
             Workbook source = new XSSFWorkbook(in);
             Workbook target = new XSSFWorkbook()) {
            DataFormatter formatter = new DataFormatter();
            for (MulImportDataMappingRule rule : mulImportContext.getMulImportDataMappingRuleList()) {
                Map<Integer, List<String>> errors = new TreeMap<>(getResult(rule).getRowErrorInfos());
                for (Integer rowIndex : getIgnoredRows(rule)) {
                    errors.putIfAbsent(rowIndex, Collections.singletonList(ResManager.loadKDString(
                            "无法找到对应系统单据，本行未导入，请检查数据关联字段值。", "MulImportResultService_1", BOS_IMPORT)));
                }
                if (errors.isEmpty()) {
                    continue;
                }
                hasError = true;
                Sheet sourceSheet = source.getSheetAt(rule.getDataSheetIndex());
                Sheet sheet = target.createSheet(rule.getDataSheetName());
                // getLastCellNum is one past the last cell index, so the message column sits right
                // after the widest header row. A header spanning A to E gives 5, which is column
                // F. A missing header row counts as 0.
                int errorCol = 0;
                for (int r = 0; r < rule.getStartRow(); r++) {
                    Row row = sourceSheet.getRow(r);
                    errorCol = Math.max(errorCol, row == null ? 0 : row.getLastCellNum());
                }
                int targetRow = 0;
                // Header rows are copied to the same positions, and the message title goes only on
                // the first. A missing source row leaves an empty row.
                for (int r = 0; r < rule.getStartRow(); r++) {
                    Row row = copyRow(sourceSheet.getRow(r), sheet.createRow(targetRow++), formatter);
                    if (r == 0) {
                        row.createCell(errorCol).setCellValue(ResManager.loadKDString("错误信息", "MulImportResultService_0", BOS_IMPORT));
                    }
                }
                // Each failed or ignored row follows the header in index order, so target row
                // numbers differ from the source's. Its messages are joined with a full-width
                // semicolon in the message column.
                for (Map.Entry<Integer, List<String>> error : errors.entrySet()) {
                    Row row = copyRow(sourceSheet.getRow(error.getKey()), sheet.createRow(targetRow++), formatter);
                    row.createCell(errorCol).setCellValue(String.join("；", error.getValue()));
                }
            }
            // Nothing is written out or uploaded when no sheet had a message.
            if (!hasError) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            target.write(out);
            // Only the last extension is dropped: orders.v2.xlsx becomes orders.v2_error.xlsx, and
            // a null file name gives import_error.xlsx. The random folder keeps two uploads of the
            // same file name apart.
            String fileName = mulImportContext.getFileName() == null ? "import.xlsx" : mulImportContext.getFileName();
            String baseName = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
            String path = "/mulimport/error/" + UUID.randomUUID() + "/" + baseName + "_error.xlsx";
            return FileServiceFactory.getAttachmentFileService().upload(path, new ByteArrayInputStream(out.toByteArray()));
        }
    }

    /**
     * Saves the import's bos_multi_import_result record, one entry row per sheet, and returns its
     * primary key.
     */
    public Object saveImportResult() {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RESULT_ENTITY, true, OperateOption.create());
        // The number comes from the coding rule of the result entity for the current organization.
        record.set("number", ServiceFactory.getService(ICodeRuleService.class).getNumber(RESULT_ENTITY, record,
                String.valueOf(RequestContext.get().getOrgId())));
        record.set("filename", mulImportContext.getFileName());
        record.set("schemenumber", mulImportContext.getSchemeNumber());
        record.set("importtime", new Date());
        int totalCount = 0;
        int failCount = 0;
        DynamicObjectCollection rows = record.getDynamicObjectCollection("resultentry");
        // Every rule, head or child, gets an entry row with its own counts, but the header totals
        // add up head rules only. Example: a head with 10 data rows and 2 failed, plus a child
        // with 30 rows, gives totalcount 10 and failcount 2.
        for (MulImportDataMappingRule rule : mulImportContext.getMulImportDataMappingRuleList()) {
            MulEntityImportResult result = getResult(rule);
            int failed = result.getFailed();
            DynamicObject row = rows.addNew();
            row.set("sheetname", rule.getDataSheetName());
            row.set("entityname", result.getEntityName());
            row.set("entitynumber", rule.getCurrentUniqueEntityKey());
            row.set("entrytotal", result.getTotalRowsIndex().size());
            row.set("entrysuccess", result.getCovertRows().size() - failed);
            row.set("entryfail", failed);
            if (rule.getMulImportResolveTypeEnum() == MulImportResolveTypeEnum.HEAD) {
                totalCount += result.getTotalRowsIndex().size();
                failCount += failed;
            }
        }
        record.set("totalcount", totalCount);
        record.set("failcount", failCount);
        OperationResult result = OperationServiceHelper.executeOperate("save", RESULT_ENTITY, new DynamicObject[] {record},
                OperateOption.create());
        // A failed save throws only its first error or validation message.
        if (!result.isSuccess()) {
            throw new KDBizException(result.getAllErrorOrValidateInfo().get(0).getMessage());
        }
        return record.getPkValue();
    }

    private MulEntityImportResult getResult(MulImportDataMappingRule rule) {
        return mulImportContext.getEntityImportResult().get(rule.getCurrentUniqueEntityKey());
    }

    /**
     * Each existing cell is written as the text DataFormatter shows, so numbers and dates keep
     * their displayed form. Without an evaluator, a formula cell yields its formula text. Styles
     * and merged regions are not copied. Iterating a row skips absent cells, which stay empty at
     * their columns.
     */
    private static Row copyRow(Row source, Row target, DataFormatter formatter) {
        if (source == null) {
            return target;
        }
        for (Cell cell : source) {
            target.createCell(cell.getColumnIndex()).setCellValue(formatter.formatCellValue(cell));
        }
        return target;
    }
}
