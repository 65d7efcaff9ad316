package studio.galtalin.ycmpro.youtube.cache;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import studio.galtalin.ycmpro.youtube.PageInfo;

/**
 * In-memory responses, keyed by method, key and page token (a null token is the same as "").
 * Each entry holds the Gson JSON of the data under "key_result_data" and of the PageInfo under
 * "key_result_token" (the string "null" for no PageInfo).
 */
public class ResponseCache {

    private final Map<String, JSONObject> entries = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();

    private static String cacheKey(String method, String key, String token) {
        return method + "\n" + key + "\n" + (token == null ? "" : token);
    }

    public void put(String method, String key, String token, PageInfo pageInfo, Object data) {
        Map<String, String> entry = new HashMap<>();
        entry.put("key_result_data", gson.toJson(data));
        entry.put("key_result_token", gson.toJson(pageInfo));
        entries.put(cacheKey(method, key, token), new JSONObject(entry));
    }

    /** The stored entry, or null. */
    public JSONObject get(String method, String key, String token) {
        return entries.get(cacheKey(method, key, token));
    }
}
