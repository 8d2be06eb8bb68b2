// Stand-in for the host platform: the extension that may decode (decrypt) an uploaded import file before it is read.
package kd.bos.service.attachment.extend.importdata;

import java.io.InputStream;

public interface FileImportExtension {

    /** The content of the file at the url, read from the stream. */
    InputStream decode(String url, InputStream in);
}
