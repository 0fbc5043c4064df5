/*
 * Describes one form POST: a path appended to the server URL, the class the JSON reply parses
 * into, and parameters kept in insertion order.
 */
package mobi.zendanix.sdk.server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 服务器请求：路径、参数与应答类型。
 */
public class ServerRequest {

    private String path;
    private Class<? extends ServerResponse> responseClass;
    private Map<String, String> params = new LinkedHashMap<String, String>();

    public ServerRequest(String path, Class<? extends ServerResponse> responseClass) {
        this.path = path;
        this.responseClass = responseClass;
    }

    /**
     * Returns this so calls chain; putting a key twice keeps its first position but takes the new
     * value.
     */
    public ServerRequest put(String key, String value) {
        params.put(key, value);
        return this;
    }

    public String getPath() {
        return path;
    }

    public Class<? extends ServerResponse> getResponseClass() {
        return responseClass;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
