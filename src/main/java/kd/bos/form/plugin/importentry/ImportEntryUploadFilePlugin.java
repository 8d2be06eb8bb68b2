package kd.bos.form.plugin.importentry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.ImportPermissionPlugin;
import kd.bos.form.plugin.importentry.model.ImportEntryTypeEnum;
import kd.bos.impt.ExcelReaderForEntry;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The upload of the entry import start page. An uploaded workbook is read ahead: its sheets that
 * hold rows of the bill's entries (the sheet named by the entry key, its A1 naming the bill) are
 * kept in the page cache with their entries' names, and whether they carry the $matchid$ column
 * that the override import types need.
 */
public class ImportEntryUploadFilePlugin extends ImportPermissionPlugin implements UploadListener {
    private static final Log log = LogFactory.getLog(ImportEntryUploadFilePlugin.class);
    private static final String BTN_UPLOAD = "btnupload";
    private static final String MATCH_ID = "$matchid$";

    @Override
    public void registerListener(EventObject e) {
        Button upload = getView().getControl(BTN_UPLOAD);
        upload.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent e) {
        String url = (String) e.getUrls()[0];
        FormShowParameter parameter = getView().getFormShowParameter();
        MainEntityType billType = EntityMetadataCache.getDataEntityType(parameter.getCustomParam("BillFormId"));
        EntrySheets sheets = new EntrySheets(billType);
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            new ExcelReaderForEntry().readForEntryValid(in, new ExcelReaderForEntry().getImportEntryValid(), sheets);
        } catch (Exception ex) {
            log.error(ex);
            getView().showErrorNotification(ResManager.loadKDString("文件读取失败，请上传.xlsx格式的单据体导入文件。", "ImportEntryUploadFilePlugin_0", "bos-import"));
            return;
        }
        if (Boolean.TRUE.equals(parameter.getCustomParam("segregatedEntry"))) {
            sheets.names.keySet().retainAll(java.util.Collections.singleton(parameter.getCustomParam("entryKey")));
        }
        if (sheets.names.isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("文件中没有当前单据的单据体数据，请使用单据体导入模板。", "ImportEntryUploadFilePlugin_1", "bos-import"));
            return;
        }
        getPageCache().put("validSheetNames", SerializationUtils.toJsonString(new ArrayList<>(sheets.names.keySet())));
        getPageCache().put("IMPORT_ENTRY_NAMES_MAP", SerializationUtils.toJsonString(sheets.names));
        getPageCache().put("IMPORT_ENTRY_IS_INCLUDE_MATCH_ID", String.valueOf(sheets.includeMatchId));
        getModel().setValue("filepath", url);
        getModel().setValue("filename", url.substring(url.lastIndexOf('/') + 1));
        getView().setVisible(Boolean.FALSE, "buttonap");
        getView().setVisible(Boolean.TRUE, "flexpanelapresult");
    }

    /**
     * Whether the import type can run on the file: the override types match the bill's rows by
     * $matchid$, so a file without that column is refused with a tip.
     */
    public boolean showMatchIdTips(ImportEntryTypeEnum type, boolean includeMatchId, boolean showTip) {
        if (type == ImportEntryTypeEnum.NEW || includeMatchId) {
            return true;
        }
        if (showTip) {
            getView().showTipNotification(ResManager.loadKDString("覆盖导入按单据体行的$matchid$列匹配，导入文件中没有$matchid$列，请下载含$matchid$列的模板或选择新增导入。",
                    "ImportEntryUploadFilePlugin_2", "bos-import"));
        }
        return false;
    }

    /**
     * Reads the head rows of each sheet: a sheet named by an entry key of the bill (not by a
     * sub-entry's), whose A1 (B1 in a failed-rows file) names the bill after its last #, is an
     * entry sheet; its key row tells whether it has the $matchid$ column. The rest of the sheet is
     * skipped.
     */
    private static class EntrySheets extends SheetHandler {
        private final MainEntityType billType;
        private final Map<String, String> names = new LinkedHashMap<>();
        private boolean includeMatchId;
        private boolean errorCol;
        private boolean billSheet;

        EntrySheets(MainEntityType billType) {
            this.billType = billType;
        }

        @Override
        public void handleRow(ParsedRow row) {
            EntityType entry = billType.getAllEntities().get(getSheetName());
            if (row.getRowNum() == 0) {
                errorCol = StringUtils.isBlank(row.get(0));
                String title = row.get(errorCol ? 1 : 0);
                billSheet = entry instanceof EntryType && !(entry instanceof SubEntryType) && title != null
                        && billType.getName().equalsIgnoreCase(title.substring(title.lastIndexOf('#') + 1).trim());
            } else if (row.getRowNum() == 2) {
                if (billSheet) {
                    names.put(getSheetName(), entry.getDisplayName().toString());
                    includeMatchId |= row.getData().containsValue(MATCH_ID);
                }
                throw new KDBizException(new ErrorCode("nextSheet", ""));
            }
        }
    }
}
