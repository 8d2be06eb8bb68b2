package kd.bos.form.plugin.importentry.model;

import java.util.Objects;

/**
 * A picture named by an imported cell: the entity and field it goes into and the picture's name in
 * the uploaded pictures zip. Two are equal when all three are.
 */
public class PictureCheckBase {
    private final String entityKey;
    private final String fieldKey;
    private final String pictureName;

    public PictureCheckBase(String entityKey, String fieldKey, String pictureName) {
        this.entityKey = entityKey;
        this.fieldKey = fieldKey;
        this.pictureName = pictureName;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getPictureName() {
        return pictureName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PictureCheckBase)) {
            return false;
        }
        PictureCheckBase other = (PictureCheckBase) obj;
        return Objects.equals(entityKey, other.entityKey) && Objects.equals(fieldKey, other.fieldKey)
                && Objects.equals(pictureName, other.pictureName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityKey, fieldKey, pictureName);
    }
}
