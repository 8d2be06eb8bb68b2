// Stand-in for the host platform: the key of one basedata lookup (field, type, org, search key and value).
package kd.bos.entity.datamodel;

import java.util.Objects;

import kd.bos.entity.BasedataEntityType;

public class BasedataItem {
    private String fieldKey;
    private final String entityNumber;
    private final BasedataEntityType refBDType;
    private Long orgId;
    private final String searchKey;
    private String searchValue;
    private String bizTag;
    private final String versionControl;

    /** The key of a lookup by value alone: no type object and no search key. */
    public BasedataItem(String fieldKey, String entityNumber, Long orgId, String searchValue) {
        this(fieldKey, entityNumber, null, orgId, null, searchValue, null, null);
    }

    public BasedataItem(String fieldKey, String entityNumber, BasedataEntityType refBDType, Long orgId,
            String searchKey, String searchValue) {
        this(fieldKey, entityNumber, refBDType, orgId, searchKey, searchValue, null, null);
    }

    public BasedataItem(String fieldKey, String entityNumber, BasedataEntityType refBDType, Long orgId,
            String searchKey, String searchValue, String bizTag, String versionControl) {
        this.fieldKey = fieldKey;
        this.entityNumber = entityNumber;
        this.refBDType = refBDType;
        this.orgId = orgId;
        this.searchKey = searchKey;
        this.searchValue = searchValue;
        this.bizTag = bizTag;
        this.versionControl = versionControl;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public BasedataEntityType getRefBDType() {
        return refBDType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public String getSearchValue() {
        return searchValue;
    }

    public void setSearchValue(String searchValue) {
        this.searchValue = searchValue;
    }

    public String getBizTag() {
        return bizTag;
    }

    public void setBizTag(String bizTag) {
        this.bizTag = bizTag;
    }

    public String getVersionControl() {
        return versionControl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BasedataItem other = (BasedataItem) o;
        return Objects.equals(fieldKey, other.fieldKey) && Objects.equals(entityNumber, other.entityNumber)
                && Objects.equals(orgId, other.orgId) && Objects.equals(searchKey, other.searchKey)
                && Objects.equals(searchValue, other.searchValue) && Objects.equals(bizTag, other.bizTag)
                && Objects.equals(versionControl, other.versionControl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldKey, entityNumber, orgId, searchKey, searchValue, bizTag, versionControl);
    }
}
