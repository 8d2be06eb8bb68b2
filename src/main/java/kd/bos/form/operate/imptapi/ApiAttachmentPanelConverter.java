package kd.bos.form.operate.imptapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * The converter of an attachment panel's column: the panel is no property, so its files (temporary
 * urls, separated by commas) are collected in the context for the caller to attach once the data
 * is saved.
 */
public class ApiAttachmentPanelConverter extends ApiPropConverter {
    private final String panelKey;

    public ApiAttachmentPanelConverter(String panelKey) {
        this.panelKey = panelKey;
    }

    @Override
    public void setValue(RowMapper rowMapper, DynamicObject activeRow, Object value) {
        if (StringUtils.isBlank(value)) {
            return;
        }
        for (String url : value.toString().split(",")) {
            if (StringUtils.isNotBlank(url)) {
                getContext().getAttachmentPanelTempUrlList().add(new AttachmentPanelForImportDto(panelKey, url.trim(), rowMapper.getExcelRowIndex()));
            }
        }
    }
}
