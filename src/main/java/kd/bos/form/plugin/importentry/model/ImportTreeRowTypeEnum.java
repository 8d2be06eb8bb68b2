package kd.bos.form.plugin.importentry.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * The kinds of rows of an entry-import template's field tree: the business object itself, its
 * head, an entry, a sub-entry, and a field of each of these.
 */
public enum ImportTreeRowTypeEnum {
    MAINENTITY("主实体", "ImportTreeRowTypeEnum_0"),
    HEAD("单据头", "ImportTreeRowTypeEnum_1"),
    ENTITY("单据体", "ImportTreeRowTypeEnum_2"),
    SUBENTITY("子单据体", "ImportTreeRowTypeEnum_3"),
    HEAD_PROPERTY("单据头字段", "ImportTreeRowTypeEnum_4"),
    ENTITY_PROPERTY("单据体字段", "ImportTreeRowTypeEnum_5"),
    SUBENTITY_PROPERTY("子单据体字段", "ImportTreeRowTypeEnum_6");

    private final String desc;
    private final String resourceKey;

    ImportTreeRowTypeEnum(String desc, String resourceKey) {
        this.desc = desc;
        this.resourceKey = resourceKey;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, resourceKey, "bos-import");
    }

    /** Whether a row of this kind stands for a field rather than an entity. */
    public boolean isProperty() {
        return this == HEAD_PROPERTY || this == ENTITY_PROPERTY || this == SUBENTITY_PROPERTY;
    }
}
