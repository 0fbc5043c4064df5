/*
 * Holds the fields Gson fills from app_info.json; any field the JSON omits stays null, and
 * serverUrl is the base to which every request path is appended.
 */
package mobi.zendanix.sdk.app;

/**
 * 应用信息，来自资源文件 app_info.json。
 */
public class AppInfo {

    private String packageId;
    private String channelId;
    private String channelParam1;
    private String serverUrl;

    public String getPackageId() {
        return packageId;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelParam1() {
        return channelParam1;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
