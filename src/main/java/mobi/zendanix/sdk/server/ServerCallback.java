/*
 * Receives the parsed reply on the main thread, or null when makeRequest failed.
 */
package mobi.zendanix.sdk.server;

public interface ServerCallback {

    void onResonse(Object data);
}
