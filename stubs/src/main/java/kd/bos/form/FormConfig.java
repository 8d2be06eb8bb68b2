// Stand-in for the host platform: the runtime configuration of a form, from its metadata.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private final LocaleString caption;
    private final String entityTypeId;

    public FormConfig(LocaleString caption, String entityTypeId) {
        this.caption = caption;
        this.entityTypeId = entityTypeId;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
