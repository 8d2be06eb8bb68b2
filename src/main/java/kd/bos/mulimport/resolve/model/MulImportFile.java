/*
 * The local copy of the import file that the readers stream from. Closing it closes the stream
 * it handed out and, when asked for at construction, deletes the copy.
 */
package kd.bos.mulimport.resolve.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MulImportFile implements AutoCloseable {

    private final String excelPath;

    private final boolean deleteOnClose;

    private InputStream inputStream;

    public MulImportFile(String excelPath, boolean deleteOnClose) {
        this.excelPath = excelPath;
        this.deleteOnClose = deleteOnClose;
    }

    public InputStream getInputStream() throws IOException {
        if (inputStream == null) {
            inputStream = new FileInputStream(excelPath);
        }
        return inputStream;
    }

    @Override
    public void close() throws Exception {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } finally {
            if (deleteOnClose) {
                new File(excelPath).delete();
            }
        }
    }
}
