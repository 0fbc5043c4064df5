/*
 * isOK is false for a null reply, which makeRequest delivers on any failure, and for any nonzero
 * code.
 */
package mobi.zendanix.sdk.server;

/**
 * 服务器应答，code 为 0 表示成功。
 */
public class ServerResponse {

    private int code;
    private String message;

    public static boolean isOK(ServerResponse response) {
        return response != null && response.code == 0;
    }
}
