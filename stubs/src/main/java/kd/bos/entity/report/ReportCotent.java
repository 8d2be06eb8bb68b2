// Stand-in for the host platform: one part of a report: its place among the parts, the record it belongs to, a title and its lines.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportCotent {
    private final int order;
    private final int total;
    private final String reportId;
    private final String title;
    private final List<String> lines = new ArrayList<>();

    public ReportCotent(int order, int total, String reportId, String title) {
        this.order = order;
        this.total = total;
        this.reportId = reportId;
        this.title = title;
    }

    public int getTotal() {
        return total;
    }

    public String getReportId() {
        return reportId;
    }

    public String getTitle() {
        return title;
    }

    public synchronized void addLine(String line) {
        lines.add(line);
    }
}
