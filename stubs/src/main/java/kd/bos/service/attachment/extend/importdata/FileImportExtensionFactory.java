// Stand-in for the host platform: hands out the import file extension; the stand-in's files are stored as they are, so it decodes nothing.
package kd.bos.service.attachment.extend.importdata;

public class FileImportExtensionFactory {
    private static final FileImportExtension PLAIN = (url, in) -> in;

    public static FileImportExtension getFileImportExtension() {
        return PLAIN;
    }
}
