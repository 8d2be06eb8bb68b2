/*
 * Records when parsing last made progress; isTimeOut turns true once more than 600000 ms, ten
 * minutes, pass without a refresh.
 */
package kd.bos.form.plugin.impt;

/**
 * 导入解析心跳，超过10分钟未刷新视为超时
 */
public class HeartBeat {
    private long timestamp = System.currentTimeMillis();

    public void refresh() {
        this.timestamp = System.currentTimeMillis();
    }

    public boolean isTimeOut() {
        return System.currentTimeMillis() - timestamp > 600000L;
    }
}
