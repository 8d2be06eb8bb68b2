// Stand-in for the host platform: the runtime state of a data entity.
package kd.bos.dataentity.entity;

import java.util.concurrent.atomic.AtomicLong;

public class DataEntityState {
    private static final AtomicLong INSTANCES = new AtomicLong();
    private final long instanceId = INSTANCES.incrementAndGet();
    private boolean fromDatabase;

    public long getInstanceId() {
        return instanceId;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
