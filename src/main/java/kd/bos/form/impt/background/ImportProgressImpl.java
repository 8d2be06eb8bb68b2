package kd.bos.form.impt.background;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * Hands the progress of an import that runs as a scheduled task to the scheduler's record of the
 * task.
 */
public class ImportProgressImpl implements ImportProgress {
    private static final String BOS_IMPORT = "bos-import";
    private final String taskId;

    public ImportProgressImpl(String taskId) {
        this.taskId = taskId;
    }

    /**
     * The percent, and the rows and bills done so far as the task's text; an error ends the text.
     */
    @Override
    public void feedbackProgress(Map<String, Object> progress) {
        int percent = toInt(progress.get("progress"));
        String desc = String.format(ResManager.loadKDString("已处理%1$s行，共%2$s行；成功%3$s，失败%4$s", "ImportProgressImpl_0", BOS_IMPORT),
                Math.max(0, toInt(progress.get("curRowNum"))), Math.max(0, toInt(progress.get("totalRowNum"))),
                toInt(progress.get("succeed")), toInt(progress.get("failed")));
        Object err = progress.get("err");
        if (err != null) {
            desc = desc + "；" + err;
        }
        ScheduleServiceHelper.feedbackProgress(taskId, Math.min(100, Math.max(0, percent)), desc);
    }

    @Override
    public void feedbackLogId(Object logId) {
        Map<String, Object> data = new HashMap<>(1);
        data.put("logId", logId);
        ScheduleServiceHelper.feedbackCustomData(taskId, data);
    }

    @Override
    public void complete() {
        ScheduleServiceHelper.complete(taskId);
    }

    private static int toInt(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}
