// Stand-in for the host platform: a progress bar; while started, the client polls it and its listeners set the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.standin.Client;
import kd.bos.standin.ConsoleControl;

public class ProgressBar extends Control implements ConsoleControl {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private volatile boolean started;
    private volatile int percent;
    private volatile String text;

    /** Adds a listener; adding the same listener again has no effect. */
    public synchronized void addProgressListener(ProgresssListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The client starts polling. */
    public void start() {
        started = true;
    }

    /** The client stops polling. */
    public void stop() {
        started = false;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    @Override
    public boolean isPolling() {
        return started;
    }

    /**
     * One poll: each listener gets onProgress; the progress set on the event (or else on the bar)
     * is shown, and at 100 the polling stops.
     */
    @Override
    public void poll() {
        List<ProgresssListener> current;
        synchronized (this) {
            current = new ArrayList<>(listeners);
        }
        int before = percent;
        ProgressEvent e = new ProgressEvent(this, before);
        for (ProgresssListener listener : current) {
            listener.onProgress(e);
        }
        if (e.getProgress() != before) {
            percent = e.getProgress();
            Client.show("progress", getView().getEntityId() + " " + describe());
        }
        if (percent >= 100) {
            started = false;
        }
    }

    @Override
    public String describe() {
        return percent + "%" + (text == null ? "" : " " + text) + (started ? " (running)" : "");
    }
}
