package kd.bos.form.operate.imptapi;

/**
 * A file given for an attachment panel in the import data: the panel, the file's temporary url
 * and the Excel row it came from.
 */
public class AttachmentPanelForImportDto {
    private final String panelKey;
    private final String tempUrl;
    private final int excelRowIndex;

    public AttachmentPanelForImportDto(String panelKey, String tempUrl, int excelRowIndex) {
        this.panelKey = panelKey;
        this.tempUrl = tempUrl;
        this.excelRowIndex = excelRowIndex;
    }
}
