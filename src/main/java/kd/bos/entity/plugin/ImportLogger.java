package kd.bos.entity.plugin;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The log of one import source: a bill import's file, or one entry (one sheet) of an entry
 * import. It keeps the messages by source row (0-based sheet row; row 0 for the import as a
 * whole), the counts of data items (bills or entry rows) read, failed and imported, and the
 * source and failed-rows files. Producer and consumer threads write to the same logger, so its
 * methods are synchronized.
 */
public class ImportLogger {
    /**
     * Messages kept at most when no other limit is set; later messages are dropped, the counts
     * go on.
     */
    private static final int DEFAULT_LIMIT_FOR_ERROR_MESSAGE = 5000;

    private final Map<Integer, List<ImportLog>> logCache = new TreeMap<>();
    private int limitForErrorMessage = DEFAULT_LIMIT_FOR_ERROR_MESSAGE;
    private int logCount;
    private int rowIndex;
    private int lastRowIndex;
    private int total;
    private int failed;
    private int totalRow;
    /**
     * The [start, end] source row ranges of the items that were imported, so that a failed-rows
     * file leaves them out; its size is the number of items that succeeded.
     */
    private List<int[]> delRows = new ArrayList<>();
    private String srcFile;
    private String errFile;

    public ImportLogger(String url) {
        this.srcFile = url;
    }

    public synchronized void setLimitForErrorMessage(int limitForErrorMessage) {
        this.limitForErrorMessage = limitForErrorMessage;
    }

    /**
     * Adds a message to the row; blank messages are not kept, and neither is anything past the
     * message limit.
     */
    public synchronized ImportLogger log(int row, String msg) {
        if (msg == null || msg.trim().isEmpty() || logCount >= limitForErrorMessage) {
            return this;
        }
        logCache.computeIfAbsent(row, k -> new ArrayList<>()).add(new ImportLog(row, msg));
        logCount++;
        return this;
    }

    /**
     * Adds the exception with its stack trace to the row.
     */
    public ImportLogger log(int row, Throwable e) {
        return log(row, formatException(e));
    }

    /**
     * The exception as its stack trace prints it, causes included.
     */
    public static String formatException(Throwable e) {
        StringWriter text = new StringWriter();
        try (PrintWriter writer = new PrintWriter(text)) {
            e.printStackTrace(writer);
        }
        return text.toString();
    }

    /**
     * Counts one more failed item; tick then counts it among the items read.
     */
    public synchronized ImportLogger fail() {
        failed++;
        return this;
    }

    public synchronized ImportLogger tick() {
        total++;
        return this;
    }

    /**
     * The messages by row, in row order; the map itself, so it must not be read while an import
     * still logs. In JSON the rows are keys in quotes.
     */
    @JSONField(serialzeFeatures = SerializerFeature.WriteNonStringKeyAsString)
    public synchronized Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public synchronized int getRowIndex() {
        return rowIndex;
    }

    public synchronized void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    /**
     * The last row of the source sheet, counted from 1 (so header rows included).
     */
    public synchronized int getLastRowIndex() {
        return lastRowIndex;
    }

    public synchronized void setLastRowIndex(int lastRowIndex) {
        this.lastRowIndex = lastRowIndex;
    }

    public synchronized int getTotal() {
        return total;
    }

    public synchronized void setTotal(int total) {
        this.total = total;
    }

    public synchronized int getFailed() {
        return failed;
    }

    public synchronized void setFailed(int failed) {
        this.failed = failed;
    }

    /**
     * The data rows read from the source, sub-entry rows included.
     */
    public synchronized int getTotalRow() {
        return totalRow;
    }

    public synchronized void setTotalRow(int totalRow) {
        this.totalRow = totalRow;
    }

    public synchronized List<int[]> getDelRows() {
        return delRows;
    }

    public synchronized void setDelRows(List<int[]> delRows) {
        this.delRows = delRows == null ? new ArrayList<>() : delRows;
    }

    public synchronized void setSrcFile(String srcFile) {
        this.srcFile = srcFile;
    }

    public synchronized String getErrFile() {
        return errFile;
    }

    public synchronized void setErrFile(String errFile) {
        this.errFile = errFile;
    }

    /**
     * One message of a row.
     */
    public static class ImportLog {
        private final int rowIndex;
        private final String message;

        public ImportLog(int rowIndex, String message) {
            this.rowIndex = rowIndex;
            this.message = message;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public String getMessage() {
            return message;
        }
    }
}
