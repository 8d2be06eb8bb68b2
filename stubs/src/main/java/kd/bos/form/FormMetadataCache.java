// Stand-in for the host platform: form configurations from the stand-in's JSON metadata.
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.standin.Metadata;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        JSONObject json = Metadata.json(formId);
        return new FormConfig(new LocaleString(json.getString("name")), json.getString("id"));
    }
}
