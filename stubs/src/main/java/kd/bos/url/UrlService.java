// Stand-in for the host platform: the client urls of stored files: the stand-in's server address, the file's path, then a query.
package kd.bos.url;

public class UrlService {
    private static final String SERVER = "http://localhost:8080";

    /** The url the client fetches a stored file with; a url that is full already stays. */
    public static String getAttachmentFullUrl(String path) {
        return url(path, "download");
    }

    public static String getAttachmentDownloadUrl(String path) {
        return url(path, "download");
    }

    public static String getAttachmentPreviewUrl(String path) {
        return url(path, "preview");
    }

    private static String url(String path, String action) {
        if (path == null || path.isEmpty() || path.matches("^[a-z]+://.*")) {
            return path;
        }
        return SERVER + (path.startsWith("/") ? "" : "/") + path + "?action=" + action;
    }
}
