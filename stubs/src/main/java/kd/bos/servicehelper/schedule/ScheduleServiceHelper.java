// Stand-in for the host platform: the scheduler's record of the tasks it runs: each task's progress, custom data and end, shown as the scheduler's lines.
package kd.bos.servicehelper.schedule;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.standin.Client;

public class ScheduleServiceHelper {
    private static final Map<String, String> PROGRESS = new HashMap<>();
    private static final Map<String, Map<String, Object>> DATA = new HashMap<>();
    private static final Map<String, Boolean> COMPLETED = new HashMap<>();

    /** The task's progress in percent with a text; it is shown when it changed. */
    public static synchronized void feedbackProgress(String taskId, int percent, String desc) {
        String text = percent + "%" + (desc == null || desc.isEmpty() ? "" : " " + desc);
        if (!text.equals(PROGRESS.put(taskId, text))) {
            Client.show("task", taskId + " " + text);
        }
    }

    /** Adds values to the task's custom data. */
    public static synchronized void feedbackCustomData(String taskId, Map<String, Object> data) {
        Map<String, Object> all = DATA.computeIfAbsent(taskId, k -> new LinkedHashMap<>());
        all.putAll(data);
        Client.show("task", taskId + " data " + all);
    }

    /** Marks the task as done; a task is completed once. */
    public static synchronized void complete(String taskId) {
        if (COMPLETED.put(taskId, Boolean.TRUE) == null) {
            Client.show("task", taskId + " completed");
        }
    }
}
