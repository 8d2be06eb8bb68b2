// Stand-in for the host platform: what the web client shows, printed as lines; a confirmation waits for an answer.
package kd.bos.standin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.ConfirmCallBackListener;

public class Client {
    private static PrintStream out = System.out;
    private static final List<String> LINES = new ArrayList<>();
    private static ConfirmCallBackListener pendingConfirm;
    private static Object pendingConfirmSource;
    private static String lastDownload;

    public static synchronized void setOut(PrintStream stream) {
        out = stream;
    }

    public static synchronized void show(String kind, String text) {
        String line = "[" + kind + "] " + text;
        LINES.add(line);
        out.println(line);
    }

    /** Every line shown so far. */
    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static synchronized void clear() {
        LINES.clear();
        pendingConfirm = null;
        lastDownload = null;
    }

    static synchronized void confirm(Object source, ConfirmCallBackListener listener) {
        pendingConfirmSource = source;
        pendingConfirm = listener;
    }

    static synchronized ConfirmCallBackListener takeConfirm() {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        return listener;
    }

    static synchronized Object confirmSource() {
        return pendingConfirmSource;
    }

    static synchronized void download(String url) {
        lastDownload = url;
        show("download", url);
    }

    public static synchronized String lastDownload() {
        return lastDownload;
    }
}
