// Stand-in for the host platform: saving data entities straight into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class SaveServiceHelper {

    /** Writes the data entity as it is, without the save operation's checks. */
    public static void update(DynamicObject dataEntity, OperateOption option) {
        Store.save(dataEntity);
    }
}
