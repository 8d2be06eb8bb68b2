// Stand-in for the host platform: JSON (de)serialization of beans.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
