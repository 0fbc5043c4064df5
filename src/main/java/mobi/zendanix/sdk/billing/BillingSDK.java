/*
 * Holds process-wide billing state and routes pay requests to per-method handlers.
 * getInstance(Context) creates the single instance, and it must exist before getInstance() is
 * used. init(Activity) then loads pay codes from the billing_codes.json asset, builds the
 * pipe-joined extCode and picks payment methods from the device IMSI. It also attaches a handler
 * for each method, makes the first one the default and, when the network is up, asks the server
 * for service info and more methods. startPay checks the pay code's fee and then hands the request
 * to the handler that PaymentMethodFactory creates for the chosen method; errors go to the
 * listener, or to a toast when there is no listener.
 */
package mobi.zendanix.sdk.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.zendanix.sdk.ZendaNixSDK;
import mobi.zendanix.sdk.app.AppInfo;
import mobi.zendanix.sdk.billing.method.PaymentMethodFactory;
import mobi.zendanix.sdk.billing.method.PaymentMethodHandler;
import mobi.zendanix.sdk.billing.request.BillingRequests;
import mobi.zendanix.sdk.billing.request.response.BillingResponse;
import mobi.zendanix.sdk.billing.util.ChannelHelper;
import mobi.zendanix.sdk.billing.code.BillingBaseCode;
import mobi.zendanix.sdk.billing.code.BillingBaseCodes;
import mobi.zendanix.sdk.device.DeviceInfo;
import mobi.zendanix.sdk.json.JSONParser;
import mobi.zendanix.sdk.server.ServerCallback;
import mobi.zendanix.sdk.server.ServerResponse;
import mobi.zendanix.sdk.util.Logger;
import mobi.zendanix.sdk.util.StringUtil;

public class BillingSDK {

    public static final int SMS_BILLING_MAX_AMOUNT = 20;
    /**
     * Set by the first getInstance(Context) call; later calls return it unchanged, so the context
     * they pass is ignored.
     */
    private static BillingSDK instance;

    private Context appContext;
    private ZendaNixSDK sdk;

    /**
     * Methods this device may pay with, filled by init and extended by the server reply; the
     * contains checks keep each method at most once, and the first entry becomes the default.
     */
    private List<PaymentMethod> paymentMethods;

    private String gameName;
    private String servicePhone;

    /**
     * Replaced in init by ChannelHelper's result, which may be null; getmChannel maps null to an
     * empty string.
     */
    private String channel = "";
    private String extCode;

    /**
     * Maps a pay code to its fee entry; stays null until init runs, and getPayAmount treats null
     * as no fee.
     */
    private Map<String, BillingBaseCode> billingCodes = null;

    /**
     * Chosen once in init; stays null when no method was found, and then the pay-code-only
     * startPay reports an error.
     */
    private PaymentMethod defaultPaymentMethod = null;

    private BillingSDK(Context context) {
        // Keeps the application context, so the singleton does not hold on to the caller's
        // Activity.
        this.appContext = context.getApplicationContext();
        this.sdk = ZendaNixSDK.getInstance(context);
        this.paymentMethods = new ArrayList<PaymentMethod>();
    }

    public Map<String, BillingBaseCode> getBillingCodes() {
        return billingCodes;
    }

    public void setBillingCodes(Map<String, BillingBaseCode> billingCodes) {
        this.billingCodes = billingCodes;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getmChannel() {
        return channel == null ? "" : channel;
    }

    public String getServicePhone() {
        return servicePhone;
    }

    public void setServicePhone(String servicePhone) {
        this.servicePhone = servicePhone;
    }

    public String getExtCode() {
        // Replaces null with an empty string, so callers get a non-null value even before init has
        // built the real one.
        if (extCode == null) {
            extCode = "";
        }

        return extCode;
    }

    public static BillingSDK getInstance(Context context) {
        if (instance == null) {
            instance = new BillingSDK(context);
        }

        return instance;
    }

    /**
     * Only works after getInstance(Context) has run at least once; otherwise it throws.
     */
    public static BillingSDK getInstance() {
        if (instance == null) {
            throw new IllegalArgumentException(
                    "You should use getInstance(Context context) to initialize sdk.");
        }
        return instance;
    }

    /**
     * 获取上下文。
     *
     * @return 上下文。
     */
    public Context getContext() {
        return appContext;
    }

    /**
     * 获取核心库。
     *
     * @return 核心库。
     */
    public ZendaNixSDK getCore() {
        return sdk;
    }

    /**
     * 获取全局当前时间毫秒数。
     *
     * @return 当前时间的毫秒数
     */
    public long getGlobalTime() {
        return System.currentTimeMillis();
    }

    private void loadBillingCodes() {
        // Each call replaces the map with a fresh one, so a failed parse leaves an empty map
        // rather than the earlier codes.
        billingCodes = new HashMap<String, BillingBaseCode>();

        try {
            // Any asset or parse error is logged and swallowed; entries are keyed by pay code, so
            // when a code repeats the later entry wins.
            BillingBaseCodes codes = JSONParser.parse(BillingBaseCodes.class,
                    sdk.getAsset("billing_codes.json"));
            if (codes != null) {
                for (BillingBaseCode code : codes.getCodes()) {
                    billingCodes.put(code.getPayCode(), code);
                }
            }
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

    /**
     * 初始化计费SDK。 <b>必须在Activity中调用</b>
     *
     * @param context Activity
     */
    public void init(Activity context) {
        loadBillingCodes();

        channel = ChannelHelper.getChannel(appContext);
        AppInfo info = sdk.getAppInfo();
        String packageId = info.getPackageId();

        String channelId = info.getChannelId();

        String channelParam1 = info.getChannelParam1();

        String mmChannel = ChannelHelper.getChannel(appContext);

        if (packageId == null) {
            packageId = "";
        }

        if (channelId == null) {
            channelId = "";
        }

        if (channelParam1 == null) {
            channelParam1 = "";
        }

        if (mmChannel == null) {
            mmChannel = "";
        }

        // Joins four parts with '|' and uses empty strings for null parts; for example packageId
        // "p1", channelId null, channelParam1 "x" and channel "c" give "p1||x|c".
        extCode = packageId + "|" + channelId + "|" + channelParam1 + "|" + mmChannel;

        DeviceInfo deviceInfo = sdk.getDeviceInfo();
        String imsi = deviceInfo.getImsi();

        // The method is chosen from the first five IMSI digits, which are the mobile country and
        // network code. An IMSI with no matching prefix adds nothing, and a missing IMSI falls
        // back to CHINA_MOBILE. The other two branches also need their config asset to be present.
        if (!StringUtil.isEmpty(imsi)) {
            if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")) {
                // 中国移动
                if (!paymentMethods.contains(PaymentMethod.CHINA_MOBILE)) {
                    paymentMethods.add(PaymentMethod.CHINA_MOBILE);
                }
            } else if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
                // 中国联通
                if (sdk.isAssetExists("china_unicom_wostore.json")
                        && !paymentMethods.contains(PaymentMethod.CHINA_UNICOM_WO_STORE)) {
                    paymentMethods.add(PaymentMethod.CHINA_UNICOM_WO_STORE);
                }
            } else if (imsi.startsWith("46003") || imsi.startsWith("46005")) {
                // 中国电信
                if (sdk.isAssetExists("china_telecom_egame.json")
                        && !paymentMethods.contains(PaymentMethod.EGAME)) {
                    paymentMethods.add(PaymentMethod.EGAME);
                }
            }
        } else {
            if (!paymentMethods.contains(PaymentMethod.CHINA_MOBILE)) {
                paymentMethods.add(PaymentMethod.CHINA_MOBILE);
            }
        }

        // The factory creates each handler and attaches it with the Activity; an exception from
        // one handler is logged and does not stop the others.
        for (PaymentMethod paymentMethod : paymentMethods) {
            try {
                PaymentMethodHandler pmi = PaymentMethodFactory.create(paymentMethod);
                if (pmi != null) {
                    pmi.attach(this, context);
                }
            } catch (Exception ex) {
                Logger.e(ex);
            }
        }

        Log.d("BillingSDK", paymentMethods.toString());

        // The default is picked before the server reply below, so methods the reply adds can only
        // be used through the startPay overloads that take a method.
        defaultPaymentMethod = paymentMethods.size() > 0 ? paymentMethods.get(0) : null;

        // Offline, the request is skipped, and the stored service info and the local method list
        // stay as they are.
        if (sdk.isNetworkAvaliable()) {
            sdk.makeRequest(BillingRequests.buildInitRequest(this), new ServerCallback() {

                @Override
                public void onResonse(Object data) {
                    handleResponse((BillingResponse) data);
                }

                public void handleResponse(BillingResponse response) {
                    if (ServerResponse.isOK(response)) {
                        if (response.getCustomeServiceInfo() != null) {
                            // Stored under "customer_service_info", where getCustomeServiceInfo
                            // reads it.
                            sdk.getStorage().putString("customer_service_info",
                                    response.getCustomeServiceInfo());
                        }

                        if (response.getAvailableMethods() != null) {
                            // The reply is a comma-separated list of PaymentMethod constant names,
                            // for example "EGAME,CHINA_MOBILE". Each name is added once, and its
                            // handler is refreshed even when the method was already in the list.
                            String[] methods = response.getAvailableMethods().split(",");
                            for (String methodStr : methods) {
                                PaymentMethod method = PaymentMethod.valueOf(methodStr);
                                if (!paymentMethods.contains(method)) {
                                    paymentMethods.add(method);
                                }

                                try {
                                    PaymentMethodHandler pmi = PaymentMethodFactory.create(method);
                                    if (pmi != null) {
                                        pmi.refresh(BillingSDK.this);
                                    }
                                } catch (Exception ex) {
                                    Logger.e(ex);
                                }
                            }
                        }
                    }
                }

            });
        }
    }

    /**
     * 供内部使用
     *
     * @param payCode 计费点
     * @return 计费点对应的金额
     */
    private float getPayAmount(String payCode) {
        float fee = 0f;

        if (billingCodes != null && billingCodes.containsKey(payCode)) {
            // The fee is converted to its string form and parsed with Float.parseFloat; a pay code
            // missing from the map leaves 0.
            fee = Float.parseFloat(billingCodes.get(payCode).getFee() + "");
        }

        return fee;
    }

    /**
     * 开始计费。
     *
     * @param context  Activity
     * @param payCode  计费点
     * @param callback 计费结果回调
     */
    public void startPay(Activity context, String payCode, BillingSDKListener callback) {
        // The fee is only checked here: zero covers both unknown pay codes and non-positive fees,
        // and payWithDefaultMethod passes amount 0 to the handler, not this fee.
        if (getPayAmount(payCode) <= 0) {
            notifyError(callback, "计费金额不能小于0元");
        } else {
            payWithDefaultMethod(context, payCode, callback);
        }
    }

    /**
     * 使用默认的支付方式进行计费
     *
     * @param context  Activity
     * @param payCode  计费点
     * @param callback 回调方法。
     */
    private void payWithDefaultMethod(Activity context, String payCode, BillingSDKListener callback) {
        if (defaultPaymentMethod != null) {
            startPay(context, defaultPaymentMethod, payCode, callback);
        } else {
            notifyError(callback, "无可用的支付方式");
        }
    }

    /**
     * 使用指定的支付方式进行计费
     *
     * @param context  Activity
     * @param method   支付方式
     * @param payCode  计费点
     * @param callback 回调方法。
     */
    public void startPay(Activity context, PaymentMethod method, String payCode,
                         BillingSDKListener callback) {
        startPay(context, method, payCode, 0, callback);
    }

    /**
     * 使用指定的支付方式进行计费。
     *
     * @param context  Activity
     * @param method   支付方式
     * @param payCode  计费点
     * @param amount   金额
     * @param callback 回调方法
     */
    public void startPay(Activity context, PaymentMethod method, String payCode, double amount,
                         BillingSDKListener callback) {
        // A method can only be paid with once init or the server reply has put it in
        // paymentMethods; a null factory result gives the same error.
        if (method == null || !paymentMethods.contains(method)) {
            notifyError(callback, "无可用的支付方式");
            return;
        }

        PaymentMethodHandler pmi = PaymentMethodFactory.create(method);
        if (pmi != null) {
            pmi.pay(context, payCode, amount, callback);
        } else {
            notifyError(callback, "无可用的支付方式");
        }

    }

    /**
     * 如果callback不为null，则调用callback的onTransactionError方法，否则直接在吐司里面提示。
     *
     * @param callback 回调方法。
     * @param text     提示文本。
     */
    private void notifyError(BillingSDKListener callback, String text) {
        // Errors raised in this class reach the listener with code -100; with no listener, the
        // text is shown as a long toast.
        if (callback == null) {
            maketoast(text);
        } else {
            callback.onTransactionError(-100, text);
        }
    }

    /**
     * 触发吐司
     *
     * @param text 吐司的文本
     */
    public void maketoast(String text) {
        Toast.makeText(appContext, text, Toast.LENGTH_LONG).show();
    }

    public String getCustomeServiceInfo() {
        // Returns a fixed placeholder until a successful init reply has stored a value.
        String info = sdk.getStorage().getString("customer_service_info");

        if (info == null) {
            info = "客服电话：000-00000000 QQ：000000000";
        }

        return info;
    }

    /**
     * 在Activity的onResume方法中调用
     *
     * @param context Context
     */
    public void onResume(Context context) {
        if (context != null) {
            // Sends the fixed ACTIVITY_RESUMED action through the given context; a null context
            // sends nothing.
            context.sendBroadcast(new Intent("mobi.zendanix.intents.ACTIVITY_RESUMED"));
        }
    }

    /**
     * 在ACtivity的onActivityResult中调用
     *
     * @param activity    Activity
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        意图对象
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public enum UpayResult {
        UPAY_RESULT_SUCCESS, UPAY_RESULT_FAILD
    }

    /**
     * 向公共频道发送计费结果的广播。
     *
     * @param activity Activity
     * @param result   计费结果
     * @param msg      计费的消息
     */
    private void sendPayResultBroadcast(Activity activity, int result, String msg) {
        System.out.println("获取信息--->>>  " + result + "   " + msg);
        Intent intent = new Intent();
        intent.setAction("mobi.zendanix.intents.UNIPAY_BILLING_COMPLETE");
        intent.putExtra("result", result);
        intent.putExtra("message", msg);
        activity.sendBroadcast(intent);
    }
}
