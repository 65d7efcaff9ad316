package studio.galtalin.ycmpro.youtube.cache;

import android.os.SystemClock;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import studio.galtalin.ycmpro.youtube.PageInfo;

/**
 * In-memory responses, keyed by method, key and page token (a null token is the same as "").
 * Each entry holds the Gson JSON of the data under "key_result_data" and of the PageInfo under
 * "key_result_token" (the string "null" for no PageInfo). An entry is answered for ten minutes,
 * less than the 15 minutes before the background check, so that check asks for fresh counts.
 */
public class ResponseCache {

    private static final long LIFETIME_MS = 10 * 60 * 1000L;

    /** A stored entry and when it was stored, on the clock that does not jump with the date. */
    private static final class Entry {
        final JSONObject json;
        final long storedAt = SystemClock.elapsedRealtime();

        Entry(JSONObject json) {
            this.json = json;
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();

    private static String cacheKey(String method, String key, String token) {
        return method + "\n" + key + "\n" + (token == null ? "" : token);
    }

    public void put(String method, String key, String token, PageInfo pageInfo, Object data) {
        Map<String, String> entry = new HashMap<>();
        entry.put("key_result_data", gson.toJson(data));
        entry.put("key_result_token", gson.toJson(pageInfo));
        entries.put(cacheKey(method, key, token), new Entry(new JSONObject(entry)));
    }

    /** The stored entry, or null when there is none or it is older than the lifetime. */
    public JSONObject get(String method, String key, String token) {
        Entry entry = entries.get(cacheKey(method, key, token));
        if (entry == null || SystemClock.elapsedRealtime() - entry.storedAt >= LIFETIME_MS) {
            return null;
        }
        return entry.json;
    }
}
