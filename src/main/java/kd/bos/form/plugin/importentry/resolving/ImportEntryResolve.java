/*
 * The producer of an entry import. It reads the uploaded workbook sheet by sheet and puts one
 * ImportEntryData per entry row on the context's queue, where ImportEntryInsertRows takes them.
 *
 * The layout of an entry import file (the entry import template writes the same):
 * - one sheet per entry of the bill; the sheet name is the entry key. Sheets that name no entry
 *   of the bill, and dropdown_items_sheet, are not read.
 * - row 1: A1 = "<bill caption> # <bill form id>"; the form id after the last '#' must be the
 *   bill's.
 * - row 2: free text (tips in A2).
 * - row 3: the field keys, one per column: the bare key of a field of the entry or of one of its
 *   sub-entries; a basedata field as "<key>.number" or "<key>.name" (the suffix says what the
 *   value is: its importprop; a bare basedata key means number); "$matchid$" for the id of the
 *   bill's existing entry row that the row updates (override import types), and
 *   "<sub-entry key>.$matchid$" for the id of the existing sub-entry row of that entry row that
 *   the row's sub-entry values update.
 * - row 4: the titles; a "*" in front marks a mandatory field.
 * - from row 5: the data. A row with a value in an entry column starts an entry row (its
 *   sub-entry values on the same row are its first sub-entry row). A row whose entry columns are
 *   all blank but that has sub-entry values is a further sub-entry row of the entry row above.
 *   Blank rows are skipped.
 * - a failed-rows file (see ImportEntryFailedSheetHandler) has an error column A in front: A1 is
 *   blank, the caption is in B1 and the keys start at B3; column A is not read.
 *
 * Values stay text as the sheet shows them; a basedata value becomes
 * {"importprop": "number", "number": "..."} (or name). The JSON of an entry row holds its values
 * by field key, "$matchid$", "rowNum" (its 0-based sheet row) and, per sub-entry key, the array
 * of its sub-entry rows, each with its own rowNum and its match id under "$matchid$".
 */
package kd.bos.form.plugin.importentry.resolving;

import java.io.InputStream;
import java.util.ArrayList;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.importentry.strategy.ImportEntryThread;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.impt.ExcelReaderForEntry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.attachment.extend.importdata.FileImportExtensionFactory;

/**
 * Task of type resolveEntryData bound to one ImportEntryContext. Whatever happens, it sets the
 * context's completed flag at the end, so the consumer does not wait for rows that will not come;
 * a failure of the whole read is logged at row 0 of the context's logger.
 */
public class ImportEntryResolve extends ImportEntryThread {
    private static final Log LOG = LogFactory.getLog(ImportEntryResolve.class);
    private static final String TYPE = "resolveEntryData";
    private final ImportEntryContext ctx;
    private final HeartBeat heartBeat;

    public ImportEntryResolve(ImportEntryContext ctx, HeartBeat heartBeat) {
        super(TYPE);
        this.ctx = ctx;
        this.heartBeat = heartBeat;
    }

    @Override
    public Object call() {
        if (!TYPE.equals(getType())) {
            return null;
        }
        try {
            if (ctx.getRequestContext() != null) {
                RequestContext.copyAndSet(ctx.getRequestContext());
            }
            MainEntityType billType = EntityMetadataCache.getDataEntityType(ctx.getBillFormId());
            ImportEntrySheetHandler handler = new ImportEntrySheetHandler(ctx, billType, heartBeat);
            String url = ctx.getFileUrl();
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            try (InputStream in = FileImportExtensionFactory.getFileImportExtension()
                    .decode(url, fileService.getInputStream(url))) {
                new ExcelReaderForEntry().read(new ArrayList<>(ctx.getValidSheetNames()), in, handler);
            }
            if (ctx.getImportLoggerMap().isEmpty() && ctx.getImportLogger().getLogCache().isEmpty()) {
                ctx.getImportLogger().log(0, ResManager.loadKDString("文件中没有当前单据的单据体数据，请使用单据体导入模板。",
                        "ImportEntryResolve_0", "bos-import"));
            }
        } catch (Throwable e) {
            LOG.error(e);
            ctx.getImportLogger().log(0, e instanceof KDBizException ? e.getMessage()
                    : ResManager.loadKDString("解析文件失败，请查日志分析", "ImportEntryResolve_1", "bos-import"));
        } finally {
            ctx.setCompleted(Boolean.TRUE);
        }
        return null;
    }
}
