// Stand-in for the host platform: a flex type: its dimensions, and the type of the flex value records.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.flex.FlexProperty;

public class FlexEntityType extends BasedataEntityType {
    private final List<FlexProperty> flexProperties = new ArrayList<>();

    public List<FlexProperty> getFlexProperties() {
        return flexProperties;
    }
}
