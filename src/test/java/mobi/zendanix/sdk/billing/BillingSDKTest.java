/*
 * Runs BillingSDK under Robolectric against a loopback BillingServer. It checks how the method is
 * chosen from the IMSI, the service info and methods the server sends, the SMS content, receipt
 * and timeout handling, refusals and parceling. Each test starts with cleared singletons and
 * handler cache. Most payment flows end by firing the captured sent PendingIntent with a result
 * code and idling the main looper so the receiver runs.
 */
package mobi.zendanix.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.Parcel;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import mobi.zendanix.sdk.ZendaNixSDK;
import mobi.zendanix.sdk.billing.method.PaymentMethodFactory;
import stubs.BillingServer;

@RunWith(RobolectricTestRunner.class)
public class BillingSDKTest {

    private static final String SERVICE_INFO = "客服QQ：123456";

    private Activity activity;
    private HttpServer server;
    /**
     * Records each callback as text, such as "CHINA_MOBILE 001 2.0" or the error message, so tests
     * can compare events.toString().
     */
    private final List<String> events = new ArrayList<>();
    private final BillingSDKListener listener = new BillingSDKListener() {
        @Override
        public void onTransactionFinished(PaymentMethod method, String payCode, double amount) {
            events.add(method + " " + payCode + " " + amount);
        }

        @Override
        public void onTransactionError(int code, String message) {
            events.add(message);
        }
    };

    @Before
    public void setUp() throws Exception {
        // BillingSDK, ZendaNixSDK and the factory's handler cache are static and outlive a test. A
        // cached handler would carry its codes and a busy flag into the next test, so all are
        // cleared here, along with the server's last report.
        reset(BillingSDK.class, "instance");
        reset(ZendaNixSDK.class, "instance");
        ((Map<?, ?>) field(PaymentMethodFactory.class, "handlers").get(null)).clear();
        BillingServer.lastResult = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void reset(Class<?> type, String name) throws Exception {
        field(type, name).set(null, null);
    }

    private BillingSDK init(String imsi, String serverMethods) throws Exception {
        if (imsi != null) {
            Application app = activity.getApplication();
            // getSubscriberId needs READ_PHONE_STATE; when imsi is null neither the grant nor the
            // subscriber id is set, so no IMSI is read.
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
        }
        if (serverMethods != null) {
            // Fixed port 18765, so the SDK reaches this server only if app_info.json's serverUrl
            // points at it; with null serverMethods no server starts, and init's request fails
            // with a null reply.
            server = BillingServer.start(18765, serverMethods, SERVICE_INFO);
        }
        BillingSDK sdk = BillingSDK.getInstance(activity);
        sdk.init(activity);
        return sdk;
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart (about 5 s), idling the main looper each round so
        // replies posted by makeRequest are delivered; on timeout it returns quietly and the next
        // assertion fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    private void receipt(int resultCode) throws Exception {
        // Fires the sent-receipt PendingIntent with the given result code as the radio would, then
        // idles the looper so the registered receiver handles it.
        lastSms().getSentIntent().send(activity, resultCode, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initPicksDefaultMethodFromImsiAndBuildsExtCode() throws Exception {
        BillingSDK sdk = init("460011234567890", null);
        // With no server, the default method, and so the number and text sent, depend only on this
        // IMSI and the test assets.
        assertEquals("p1|c1|x|ch01", sdk.getExtCode());
        sdk.startPay(activity, "001", listener);
        assertEquals("10655198", lastSms().getDestinationAddress());
        assertEquals("WO001", lastSms().getText());
    }

    @Test
    public void initWithoutImsiUsesChinaMobile() throws Exception {
        init(null, null).startPay(activity, "001", listener);
        assertEquals("10658800", lastSms().getDestinationAddress());
    }

    @Test
    public void initWithoutServerKeepsDefaultServiceInfo() throws Exception {
        BillingSDK sdk = init("460001234567890", null);
        // Gives the failing init request time to finish and post its null reply before checking
        // that nothing changed.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("客服电话：000-00000000 QQ：000000000", sdk.getCustomeServiceInfo());
        sdk.startPay(activity, PaymentMethod.EGAME, "001", listener);
        // Without a server EGAME is not enabled, so startPay reports an error instead of sending.
        assertEquals("[无可用的支付方式]", events.toString());
    }

    @Test
    public void serverStoresServiceInfoAndEnablesEgame() throws Exception {
        BillingSDK sdk = init("460001234567890", "EGAME");
        await(() -> SERVICE_INFO.equals(sdk.getCustomeServiceInfo()));
        assertEquals(SERVICE_INFO, sdk.getCustomeServiceInfo());
        sdk.startPay(activity, PaymentMethod.EGAME, "001", listener);
        assertEquals("EG001", lastSms().getText());
        receipt(Activity.RESULT_OK);
        // Expects amount 4.0 even though this startPay passed no amount.
        assertEquals("[EGAME 001 4.0]", events.toString());
    }

    @Test
    public void sentReceiptFinishesPaymentAndReportsIt() throws Exception {
        BillingSDK sdk = init("460001234567890", "CHINA_MOBILE");
        sdk.startPay(activity, "001", listener);
        assertEquals("10658800", lastSms().getDestinationAddress());
        assertEquals("ZX001", lastSms().getText());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        receipt(Activity.RESULT_OK);
        assertEquals("[CHINA_MOBILE 001 2.0]", events.toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        await(() -> BillingServer.lastResult != null);
        // The stub URL-decodes the whole body, so the fields appear in put order, with fee as
        // String.valueOf prints it.
        assertEquals("method=CHINA_MOBILE&payCode=001&fee=2.0&extCode=p1|c1|x|ch01",
                BillingServer.lastResult);
    }

    @Test
    public void failedOrTimedOutReceiptEndsPayment() throws Exception {
        BillingSDK sdk = init("460001234567890", null);
        sdk.startPay(activity, "001", listener);
        // A radio-off failure must report its message, close the dialog and release the busy flag,
        // or the next startPay would be refused.
        receipt(SmsManager.RESULT_ERROR_RADIO_OFF);
        assertEquals("您的手机已经切换到飞行模式，无法发送短信！", events.get(0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        events.clear();
        sdk.startPay(activity, "001", listener);
        // Advances the main looper's clock 10 s with no receipt, which is expected to end the
        // payment as a failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("[计费失败！]", events.toString());

        events.clear();
        // A third payment that succeeds shows that both earlier endings released the handler.
        sdk.startPay(activity, "001", listener);
        receipt(Activity.RESULT_OK);
        assertEquals("[CHINA_MOBILE 001 2.0]", events.toString());
    }

    @Test
    public void smsHandlerRefusesBadPayments() throws Exception {
        BillingSDK sdk = init("460001234567890", null);
        // The unknown code and the amount of 30 are refused before the handler marks itself busy,
        // so the first "001" payment starts and only the second is refused as busy.
        sdk.startPay(activity, PaymentMethod.CHINA_MOBILE, "999", listener);
        sdk.startPay(activity, PaymentMethod.CHINA_MOBILE, "001", 30, listener);
        sdk.startPay(activity, "001", listener);
        sdk.startPay(activity, "001", listener);
        assertEquals("[计费点不存在, 短信计费金额不能超过20元, 上一次计费尚未完成，请稍候]",
                events.toString());
    }

    @Test
    public void errorWithoutListenerShowsToastAndResumeBroadcasts() throws Exception {
        BillingSDK sdk = init("460001234567890", null);
        // With a null listener the error is expected as a toast instead of a callback.
        sdk.startPay(activity, "999", null);
        assertEquals("计费金额不能小于0元", ShadowToast.getTextOfLatestToast());
        sdk.onResume(activity);
        assertEquals("mobi.zendanix.intents.ACTIVITY_RESUMED",
                shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void paymentMessageSurvivesParcel() {
        Parcel parcel = Parcel.obtain();
        new PaymentMessage(PaymentMethod.EGAME, "001", 4.0).writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what was written.
        parcel.setDataPosition(0);
        assertEquals("PaymentMessage{method=EGAME, payCode='001', amount=4.0}",
                PaymentMessage.CREATOR.createFromParcel(parcel).toString());
    }
}
