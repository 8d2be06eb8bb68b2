// Stand-in for the host platform: reads the attachment panels off a form's metadata.
package kd.bos.form.attachment.common;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.standin.Metadata;

public class AttachmentKit {

    /**
     * The attachment panels (controls of type "attachmentpanel") of the form, in the order of its
     * metadata; none when the form has no metadata. fromCache: read the cached metadata (the
     * stand-in's metadata is always cached).
     */
    public static List<AttachmentPanelAp> getAttachmentPanelAps(String formId, boolean fromCache) {
        List<AttachmentPanelAp> panels = new ArrayList<>();
        if (!Metadata.exists(formId)) {
            return panels;
        }
        JSONArray controls = Metadata.json(formId).getJSONArray("controls");
        for (int i = 0; controls != null && i < controls.size(); i++) {
            JSONObject control = controls.getJSONObject(i);
            if ("attachmentpanel".equals(control.getString("type"))) {
                AttachmentPanelAp panel = new AttachmentPanelAp();
                panel.setKey(control.getString("key"));
                panels.add(panel);
            }
        }
        return panels;
    }
}
