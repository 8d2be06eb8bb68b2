// Stand-in for the host platform: one timed record of the observability reporter; closing it logs how long it took.
package kd.bos.government.observe;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ObserveRecord implements AutoCloseable {
    private static final Log log = LogFactory.getLog(ObserveRecord.class);

    private final String app;
    private final String name;
    private final String operation;
    private final Date start;
    private final Map<String, String> labels;
    private long dataCount;
    private long costThreshold;

    ObserveRecord(String app, String name, String operation, Date start, Map<String, String> labels) {
        this.app = app;
        this.name = name;
        this.operation = operation;
        this.start = start;
        this.labels = labels;
    }

    public void setDataCount(long dataCount) {
        this.dataCount = dataCount;
    }

    /** Records that take longer than this many milliseconds are logged as slow. */
    public void setCostThreshold(long costThreshold) {
        this.costThreshold = costThreshold;
    }

    @Override
    public void close() {
        long cost = System.currentTimeMillis() - start.getTime();
        String text = String.format("%s %s %s: %d rows in %d ms %s", app, operation, name, dataCount, cost, labels);
        if (costThreshold > 0 && cost > costThreshold) {
            log.warn("slow " + text);
        } else {
            log.debug(text);
        }
    }
}
