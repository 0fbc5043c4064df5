/*
 * Parses JSON into the given class with a fresh Gson each call; null text gives null and malformed
 * text throws.
 */
package mobi.zendanix.sdk.json;

import com.google.gson.Gson;

public class JSONParser {

    public static <T> T parse(Class<T> clazz, String json) {
        return new Gson().fromJson(json, clazz);
    }
}
