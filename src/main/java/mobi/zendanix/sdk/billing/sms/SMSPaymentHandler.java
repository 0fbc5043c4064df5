/*
 * Pays by SMS. refresh parses the method's asset into a map from pay code to code. pay checks the
 * request, marks the handler busy, shows a progress dialog and registers a receiver for sent,
 * delivered and timeout broadcasts. It then sends the code's text to the code's number. Sent and
 * delivered results come back as PendingIntents that carry a PaymentMessage. The receiver is given
 * the code, the listener, the dialog, the timeout Runnable and this handler.
 */
package mobi.zendanix.sdk.billing.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import java.util.HashMap;
import java.util.Map;

import mobi.zendanix.sdk.billing.BillingSDK;
import mobi.zendanix.sdk.billing.BillingSDKListener;
import mobi.zendanix.sdk.billing.PaymentMessage;
import mobi.zendanix.sdk.billing.PaymentMethod;
import mobi.zendanix.sdk.billing.method.PaymentMethodHandler;
import mobi.zendanix.sdk.json.JSONParser;
import mobi.zendanix.sdk.util.Logger;

/**
 * 短信计费，计费点来自该支付方式的资源文件。
 */
public class SMSPaymentHandler extends PaymentMethodHandler {

    private static final String SMS_SENT = "mobi.zendanix.intents.SMS_SENT";
    private static final String SMS_DELIVERD = "mobi.zendanix.intents.SMS_DELIVERD";
    private static final String SMS_TIMEOUT = "mobi.zendanix.intents.SMS_TIMEOUT";

    private PaymentMethod method;
    private String asset;
    /**
     * Keyed by pay code; when the asset repeats a code the last entry wins, and refresh adds to
     * the map without clearing it.
     */
    private Map<String, SMSBillingCode> codes = new HashMap<String, SMSBillingCode>();

    public SMSPaymentHandler(PaymentMethod method, String asset) {
        this.method = method;
        this.asset = asset;
    }

    @Override
    public void attach(BillingSDK sdk, Activity activity) {
        // The activity is not used; attaching only loads the codes.
        refresh(sdk);
    }

    @Override
    public void refresh(BillingSDK sdk) {
        try {
            // A missing asset gives null and leaves the map unchanged; JSON without a codes list
            // throws in the loop, and the error is only logged.
            SMSBillingCodes loaded = JSONParser.parse(SMSBillingCodes.class,
                    sdk.getCore().getAsset(asset));
            if (loaded != null) {
                for (SMSBillingCode code : loaded.getCodes()) {
                    codes.put(code.getPayCode(), code);
                }
            }
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

    @Override
    public void pay(final Activity activity, String payCode, double amount,
                    BillingSDKListener listener) {
        SMSBillingCode code = codes.get(payCode);
        // Checks run in this order: busy, unknown code, then amount. A busy handler therefore
        // reports busy even for a bad code, and every refusal uses code -100.
        if (!isFinished()) {
            listener.onTransactionError(-100, "上一次计费尚未完成，请稍候");
            return;
        }
        if (code == null) {
            listener.onTransactionError(-100, "计费点不存在");
            return;
        }
        // An amount of 0 means "use the code's fee", so a code with fee 2.0 pays 2.0; any other
        // amount is kept as given.
        if (amount == 0) {
            amount = code.getFee();
        }
        // Compared after that substitution, so a code whose own fee is above the cap is refused
        // too; the tests expect a cap of 20, so 30 is refused.
        if (amount > BillingSDK.SMS_BILLING_MAX_AMOUNT) {
            listener.onTransactionError(-100,
                    "短信计费金额不能超过" + BillingSDK.SMS_BILLING_MAX_AMOUNT + "元");
            return;
        }

        // Marked busy before the dialog and the send, so any pay call made before
        // setFinished(true) is refused.
        setFinished(false);
        ProgressDialog dialog = ProgressDialog.show(activity, null, "正在计费，请稍候...");
        // Only broadcasts SMS_TIMEOUT when run; nothing in this method schedules it.
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                activity.sendBroadcast(new Intent(SMS_TIMEOUT));
            }
        };
        IntentFilter filter = new IntentFilter(SMS_SENT);
        filter.addAction(SMS_DELIVERD);
        filter.addAction(SMS_TIMEOUT);
        // A new receiver is registered for each payment; RECEIVER_NOT_EXPORTED restricts it to
        // broadcasts sent from this app, which covers both receipts and the timeout.
        activity.registerReceiver(new SMSSDRTReceiver(code, listener, dialog, timeout, this),
                filter, Context.RECEIVER_NOT_EXPORTED);

        PaymentMessage message = new PaymentMessage(method, payCode, amount);
        // A null service centre uses the default one; the sent intent reports whether the radio
        // sent the SMS, and the delivered intent reports the network's delivery report.
        SmsManager.getDefault().sendTextMessage(code.getNumber(), null, code.getContent(),
                receipt(activity, SMS_SENT, message), receipt(activity, SMS_DELIVERD, message));
    }

    private static PendingIntent receipt(Context context, String action, PaymentMessage message) {
        // Both receipts carry the same PaymentMessage under the extra "payment_message".
        Intent intent = new Intent(action).putExtra("payment_message", message);
        // Request code 0 with the same action matches the previous payment's PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces its extras; FLAG_IMMUTABLE stops the sender from changing
        // the intent, though the result code still comes through.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
