package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform: a form's page cache (string values kept between requests).
 */
public class PageCache {

    private final Map<String, String> values = new HashMap<>();

    public void remove(String key) {
        values.remove(key);
    }

    /** The value kept under the key, or null. */
    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }
}
