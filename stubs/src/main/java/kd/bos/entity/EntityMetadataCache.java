// Stand-in for the host platform: entity types built from the stand-in's JSON metadata.
package kd.bos.entity;

import kd.bos.entity.operate.Operations;
import kd.bos.standin.Metadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityId) {
        return Metadata.entityType(entityId);
    }

    public static Operations getDataEntityOperations(String entityId) {
        return new Operations(Metadata.json(entityId).getJSONArray("operations"));
    }
}
