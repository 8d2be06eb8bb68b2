// Stand-in for the host platform: hands out the file services; the attachment service keeps its files in the stand-in's file storage.
package kd.bos.fileservice;

import java.io.InputStream;

import kd.bos.standin.Files;

public class FileServiceFactory {
    private static final FileService ATTACHMENT_FILE_SERVICE = new FileService() {
        public String upload(String path, InputStream in) {
            Files.write(path, in);
            return path;
        }

        public InputStream getInputStream(String path) {
            return Files.read(path);
        }

        public boolean exists(String path) {
            return Files.exists(path);
        }

        public void delete(String path) {
            if (Files.exists(path)) {
                Files.delete(path);
            }
        }
    };

    public static FileService getAttachmentFileService() {
        return ATTACHMENT_FILE_SERVICE;
    }
}
