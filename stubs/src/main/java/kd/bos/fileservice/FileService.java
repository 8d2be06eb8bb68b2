// Stand-in for the host platform: a file service: files by their path or url.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    /** Stores the stream under the path, replacing what was there; returns the path the file is read by. */
    String upload(String path, InputStream in);

    InputStream getInputStream(String path);

    boolean exists(String path);

    void delete(String path);
}
