// Stand-in for the host platform: the attachment service: uids of attachments and download urls of stored files.
package kd.bos.servicehelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.mservice.attachment.DisposableUrlParam;
import kd.bos.url.UrlService;

public class AttachmentServiceHelper {
    private static final AtomicLong UIDS = new AtomicLong();

    /** A new uid for an attachment of a panel. */
    public static String generateUid() {
        return "rc-upload-" + System.currentTimeMillis() + "-" + UIDS.incrementAndGet();
    }

    /** The download url of the file (null without a file), carrying the entity and the permission item the download is checked against. */
    public static String genCustomAttachUrl(DisposableUrlParam param) {
        String url = UrlService.getAttachmentFullUrl(param.getUrl());
        if (url == null) {
            return null;
        }
        return url + (url.contains("?") ? "&" : "?") + "entityNum=" + encode(param.getEntityNum()) + "&permItemId="
                + encode(param.getPermItemId());
    }

    private static String encode(String text) {
        try {
            return text == null ? "" : URLEncoder.encode(text, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
