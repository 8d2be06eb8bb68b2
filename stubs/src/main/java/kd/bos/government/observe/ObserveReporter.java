// Stand-in for the host platform: the observability reporter: times a piece of work and logs it.
package kd.bos.government.observe;

import java.util.Date;
import java.util.Map;

public class ObserveReporter {

    /** Starts a record of the operation; closing it ends the record. */
    public static ObserveRecord startRecord(String app, String name, String operation, Date start, Map<String, String> labels) {
        return new ObserveRecord(app, name, operation, start == null ? new Date() : start, labels);
    }
}
