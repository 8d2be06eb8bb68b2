// Stand-in for the host platform: an attachment panel: the files uploaded into it, with the events of an upload.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.form.control.events.AttachmentResultListener;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.UploadResultEvent;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.standin.ConsoleControl;
import kd.bos.standin.Files;
import kd.bos.url.UrlService;

/**
 * A user's upload runs: beforeAttachmentUpload; then, while the page cache key "UploadingAtt" +
 * page id is set, upload and the file joins the panel's attachments; then afterUpload; last
 * uploadResult (status "error" when an upload listener failed).
 */
public class AttachmentPanel extends Control implements ConsoleControl {
    private final List<Map<String, Object>> attachments = new ArrayList<>();
    private final List<BeforeAttachmentUploadListener> beforeUploadListeners = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<AttachmentResultListener> resultListeners = new ArrayList<>();

    public void addBeforeUploadListener(BeforeAttachmentUploadListener listener) {
        beforeUploadListeners.add(listener);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void addAttachmentResultListener(AttachmentResultListener listener) {
        resultListeners.add(listener);
    }

    /** The panel's attachments (a copy): uid, name, size, url, previewurl, status and the like. */
    public synchronized List<Map<String, Object>> getAttachmentData() {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> attachment : attachments) {
            copy.add(new LinkedHashMap<>(attachment));
        }
        return copy;
    }

    /** Binds files that are stored already to the panel, as uploaded ones. */
    public synchronized void upload(List<Map<String, Object>> attachmentData) {
        for (Map<String, Object> attachment : attachmentData) {
            attachments.add(new LinkedHashMap<>(attachment));
        }
    }

    /** Takes an attachment off the panel (found by uid, else by url); its file stays stored. */
    public synchronized void remove(Map<String, Object> attachmentData) {
        Object uid = attachmentData.get("uid");
        Object url = attachmentData.get("url");
        attachments.removeIf(a -> uid != null ? uid.equals(a.get("uid")) : Objects.equals(url, a.get("url")));
    }

    @Override
    public void upload(String url, String fileName) {
        long size = Files.file(url).length();
        Map<String, Object> source = new LinkedHashMap<>();
        source.put("name", fileName);
        source.put("size", size);
        source.put("type", fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1) : "");
        BeforeAttachmentUploadEvent before = new BeforeAttachmentUploadEvent(this, Collections.singletonList(source));
        for (BeforeAttachmentUploadListener listener : new ArrayList<>(beforeUploadListeners)) {
            listener.beforeAttachmentUpload(before);
        }
        String uploadingKey = "UploadingAtt" + getView().getPageId();
        getView().getPageCache().put(uploadingKey, fileName);
        UploadEvent event = new UploadEvent(this, new Object[] {url});
        Map<String, Object> attachment = new LinkedHashMap<>();
        attachment.put("uid", AttachmentServiceHelper.generateUid());
        attachment.put("name", fileName);
        attachment.put("size", size);
        attachment.put("type", source.get("type"));
        attachment.put("url", url);
        attachment.put("previewurl", UrlService.getAttachmentPreviewUrl(url));
        attachment.put("lastModified", System.currentTimeMillis());
        RuntimeException failure = null;
        try {
            for (UploadListener listener : new ArrayList<>(uploadListeners)) {
                listener.upload(event);
            }
            attachment.put("status", "success");
            synchronized (this) {
                attachments.add(attachment);
            }
        } catch (RuntimeException e) {
            attachment.put("status", "error");
            failure = e;
        } finally {
            getView().getPageCache().remove(uploadingKey);
        }
        if (failure == null) {
            for (UploadListener listener : new ArrayList<>(uploadListeners)) {
                listener.afterUpload(event);
            }
        }
        UploadResultEvent result = new UploadResultEvent(this, Collections.singletonList(new LinkedHashMap<>(attachment)));
        for (AttachmentResultListener listener : new ArrayList<>(resultListeners)) {
            listener.uploadResult(result);
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * click &lt;panel&gt; &lt;n&gt; on the console: the user removes the n-th attachment (from 0): remove,
     * the attachment leaves the panel, then afterRemove; the stored file stays.
     */
    @Override
    public void hyperLinkClick(String fieldName, int row) {
        Map<String, Object> attachment;
        synchronized (this) {
            if (row < 0 || row >= attachments.size()) {
                throw new IllegalArgumentException(getKey() + " has no attachment " + row + " (" + attachments.size() + " attachments)");
            }
            attachment = attachments.get(row);
        }
        UploadEvent event = new UploadEvent(this, new Object[] {attachment.get("url")});
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.remove(event);
        }
        remove(attachment);
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.afterRemove(event);
        }
    }

    @Override
    public synchronized String describe() {
        if (attachments.isEmpty()) {
            return "no attachments";
        }
        List<String> names = new ArrayList<>();
        for (Map<String, Object> attachment : attachments) {
            names.add(attachment.get("name") + " (" + attachment.get("size") + " bytes)");
        }
        return "attachments " + String.join(", ", names);
    }
}
