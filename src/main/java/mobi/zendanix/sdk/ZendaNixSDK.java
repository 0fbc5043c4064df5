/*
 * Gives one shared entry point for reading text assets, app and device info, network state and a
 * SharedPreferences store, and for posting form requests to the server. getInstance builds it
 * lazily from the application context, so every later caller gets the same instance. makeRequest
 * runs the HTTP exchange on a new thread and parses the JSON reply into the request's response
 * class. It hands that result, or null on any failure, to the callback on the main thread. The
 * server base URL is read from app_info.json again on each request.
 */
package mobi.zendanix.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import mobi.zendanix.sdk.app.AppInfo;
import mobi.zendanix.sdk.device.DeviceInfo;
import mobi.zendanix.sdk.json.JSONParser;
import mobi.zendanix.sdk.server.ServerCallback;
import mobi.zendanix.sdk.server.ServerRequest;
import mobi.zendanix.sdk.util.Logger;

/**
 * 核心库：资源、设备、存储与服务器请求。
 */
public class ZendaNixSDK {

    /**
     * Set once by getInstance and never replaced; the tests clear it by reflection so they can
     * start over.
     */
    private static ZendaNixSDK instance;

    private Context appContext;
    private Storage storage;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private ZendaNixSDK(Context context) {
        // Keeps only the application context, so an Activity passed in is not held by the
        // singleton.
        this.appContext = context.getApplicationContext();
        this.storage = new Storage(appContext.getSharedPreferences("zendanix_sdk", Context.MODE_PRIVATE));
    }

    /**
     * synchronized so that two threads cannot build two instances; the context passed on later
     * calls is ignored.
     */
    public static synchronized ZendaNixSDK getInstance(Context context) {
        if (instance == null) {
            instance = new ZendaNixSDK(context);
        }
        return instance;
    }

    /**
     * 读取资源文件的文本，不存在时返回 null。
     */
    public String getAsset(String name) {
        try {
            // read closes the asset stream; any IOException, including a name that does not exist,
            // gives null.
            return read(appContext.getAssets().open(name));
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Reads and decodes the whole file just to answer the question.
     */
    public boolean isAssetExists(String name) {
        return getAsset(name) != null;
    }

    public AppInfo getAppInfo() {
        // A missing asset gives null text, which Gson turns into null, so callers get an empty
        // AppInfo with null fields rather than null.
        AppInfo info = JSONParser.parse(AppInfo.class, getAsset("app_info.json"));
        return info == null ? new AppInfo() : info;
    }

    public DeviceInfo getDeviceInfo() {
        return new DeviceInfo(appContext);
    }

    public boolean isNetworkAvaliable() {
        ConnectivityManager cm = (ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both a missing service and no active network count as unavailable.
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public Storage getStorage() {
        return storage;
    }

    /**
     * 在工作线程中向服务器提交请求，结果（失败时为 null）在主线程回调。
     */
    public void makeRequest(final ServerRequest request, final ServerCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object reply = null;
                try {
                    // Joins key=value pairs with &, in the request's insertion order, for example
                    // {a:"x y", b:null} gives a=x+y&b= because URLEncoder turns spaces into + and
                    // null values become empty.
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> param : request.getParams().entrySet()) {
                        String value = param.getValue() == null ? "" : param.getValue();
                        form.append(form.length() > 0 ? "&" : "")
                                .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(value, "UTF-8"));
                    }
                    // The URL is the base serverUrl followed by the request path, for example the
                    // base plus "/billing/init".
                    HttpURLConnection conn = (HttpURLConnection) new URL(
                            getAppInfo().getServerUrl() + request.getPath()).openConnection();
                    // With output enabled, HttpURLConnection sends a POST whose body is the
                    // encoded form.
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    out.write(form.toString().getBytes("UTF-8"));
                    out.close();
                    // getInputStream throws for HTTP error statuses, so those land in the catch
                    // and leave reply null, just like network or parse failures.
                    reply = JSONParser.parse(request.getResponseClass(), read(conn.getInputStream()));
                } catch (Exception ex) {
                    Logger.e(ex);
                }
                // Copied to a final local so the main-thread Runnable can capture it.
                final Object data = reply;
                // A null callback makes the request fire-and-forget; the reply is parsed and then
                // dropped.
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResonse(data);
                        }
                    });
                }
            }
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1, and decodes as UTF-8 only at the end
        // so a multi-byte character split across chunks stays intact.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * 基于 SharedPreferences 的键值存储。
     */
    public static class Storage {

        /**
         * getString gives null for an absent key; apply updates memory at once and writes to disk
         * in the background.
         */
        private SharedPreferences preferences;

        Storage(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public String getString(String key) {
            return preferences.getString(key, null);
        }

        public void putString(String key, String value) {
            preferences.edit().putString(key, value).apply();
        }
    }
}
