// Stand-in for the host platform: rows of an entry were moved together (dragged); the console does not drag rows.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterTogetherMoveEntryRowEventArgs extends EventObject {

    public AfterTogetherMoveEntryRowEventArgs(Object source) {
        super(source);
    }
}
