package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the host platform's JSON serialization, done with fastjson.
 */
public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }

    /** The elements of a JSON array; objects become {@code cls} beans, plain values stay as parsed. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List fromJsonStringToList(String json, Class cls) {
        JSONArray arr = JSON.parseArray(json);
        List out = new ArrayList();
        for (Object e : arr) {
            if (e instanceof JSONObject && !Map.class.isAssignableFrom(cls)) {
                out.add(((JSONObject) e).toJavaObject(cls));
            } else {
                out.add(e);
            }
        }
        return out;
    }
}
