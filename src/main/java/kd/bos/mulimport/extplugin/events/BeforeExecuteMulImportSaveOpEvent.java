/*
 * Event handed to the plugin's pre-save hook, carrying one imported object that the plugin may
 * change in place before it is saved.
 */
package kd.bos.mulimport.extplugin.events;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class BeforeExecuteMulImportSaveOpEvent {

    DynamicObject dynamicObject;

    public BeforeExecuteMulImportSaveOpEvent(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }
}
