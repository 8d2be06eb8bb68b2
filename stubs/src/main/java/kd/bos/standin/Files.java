// Stand-in for the host platform: the file service's storage: one local folder, files by url.
package kd.bos.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class Files {
    private static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "standin-files");

    /** Stores the stream under a new url ending with the file name. */
    public static String put(String fileName, InputStream in) {
        String url = "/tempfile/" + UUID.randomUUID() + "/" + fileName;
        write(url, in);
        return url;
    }

    /** Stores the stream under the given url, replacing what was there. */
    public static void write(String url, InputStream in) {
        File file = file(url);
        try {
            file.getParentFile().mkdirs();
            java.nio.file.Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot store " + url, e);
        }
    }

    public static boolean exists(String url) {
        return url != null && file(url).isFile();
    }

    public static InputStream read(String url) {
        try {
            return java.nio.file.Files.newInputStream(file(url).toPath());
        } catch (IOException e) {
            throw new IllegalStateException("No file at " + url, e);
        }
    }

    public static void delete(String url) {
        file(url).delete();
    }

    /** The local file behind a url; a full url's host part is dropped. */
    public static File file(String url) {
        String path = url.replaceFirst("^[a-z]+://[^/]*", "").replaceFirst("\\?.*$", "");
        return new File(ROOT, path);
    }
}
