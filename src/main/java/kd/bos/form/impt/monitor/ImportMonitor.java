package kd.bos.form.impt.monitor;

import java.util.EnumMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportCotent;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.util.SystemParamsUtils;

/**
 * Records what an import did, when monitoring is on for the bill: its parameters and its log, in
 * the parts of a report tied to the import log. Off, it records nothing and costs nothing.
 */
public class ImportMonitor {
    private static final Log log = LogFactory.getLog(ImportMonitor.class);
    private static final String BOS_IMPORT = "bos-import";
    /**
     * Custom parameter with the most rows a monitored file may have.
     */
    private static final String MAX_ROWS_PARAM = "IMPORT_MONITOR_MAX_ROWS";
    private static final int DEFAULT_MAX_ROWS = 10000;

    private boolean monitorEnable;
    private Map<ReportMoudleEnum, ReportCotent> reportCotentMap = new EnumMap<>(ReportMoudleEnum.class);

    public void setMonitorEnable(boolean monitorEnable) {
        this.monitorEnable = monitorEnable;
    }

    /**
     * A part of the report of the import log: the order-th of total parts.
     */
    public ReportCotent buildReportCotent(int order, String logId, int total, ReportMoudleEnum module) {
        return new ReportCotent(order, total, logId, module.getTitle());
    }

    public void setReportCotentMap(Map<ReportMoudleEnum, ReportCotent> reportCotentMap) {
        this.reportCotentMap = reportCotentMap;
    }

    /**
     * A parameter of the import, in the parameters part.
     */
    public void addParam(String key, Object value, String label) {
        add(ReportMoudleEnum.IMPORTPARM, label + "(" + key + ")", String.valueOf(value));
    }

    /**
     * A step of the import, in the log part.
     */
    public void addImportLog(String title, String content) {
        add(ReportMoudleEnum.IMPORTLOG, title, content);
    }

    private void add(ReportMoudleEnum module, String title, String content) {
        if (!monitorEnable) {
            return;
        }
        ReportCotent report = reportCotentMap.get(module);
        String line = title + " : " + content;
        if (report != null) {
            report.addLine(line);
        }
        log.info(String.format("import monitor %s [%s] %s", report == null ? "" : report.getReportId(), module, line));
    }

    /**
     * A monitored import reads a file of at most IMPORT_MONITOR_MAX_ROWS rows (10000 when not set),
     * as every row goes into its log.
     */
    public void checkImportMonitorRowLimit(int rowCount) {
        if (!monitorEnable) {
            return;
        }
        String param = SystemParamsUtils.getCustomParam(MAX_ROWS_PARAM);
        int maxRows = StringUtils.isNumeric(param) ? Integer.parseInt(param) : DEFAULT_MAX_ROWS;
        if (rowCount > maxRows) {
            throw new KDBizException(String.format(ResManager.loadKDString("开启导入监控时，导入文件不能超过%s行，请拆分文件或关闭导入监控。",
                    "ImportMonitor_0", BOS_IMPORT), maxRows));
        }
    }

    /**
     * The object as JSON for the report, or its text when it cannot be written as JSON; nothing
     * when monitoring is off, so that callers pay nothing for it then.
     */
    public String safeToJsonStrng(Object obj) {
        if (!monitorEnable) {
            return "";
        }
        try {
            return JSON.toJSONString(obj);
        } catch (Throwable e) { // NOSONAR a data entity may refer to itself
            log.warn("import monitor cannot write the object as JSON: " + e);
            return String.valueOf(obj);
        }
    }
}
