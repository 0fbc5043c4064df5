/*
 * Listens for the outcome of one billing SMS and reports it to the listener. The constructor arms
 * the caller's timeout runnable. onReceive stores the PaymentMessage from a successful sent or
 * delivered intent and reports radio, PDU and generic errors at once. On a sent, delivered or
 * timeout intent it cancels the timer, unregisters itself, dismisses the progress dialog and
 * reports success or failure, marking the PaymentMethodHandler finished.
 */
package mobi.zendanix.sdk.billing.sms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.SmsManager;

import mobi.zendanix.sdk.billing.BillingSDKListener;
import mobi.zendanix.sdk.billing.PaymentMessage;
import mobi.zendanix.sdk.billing.PaymentNotifier;
import mobi.zendanix.sdk.billing.method.PaymentMethodHandler;

/**
 * 获取短信的回执。
 *
 */
public class SMSSDRTReceiver extends BroadcastReceiver {

    /**
     * Stays null until an OK result arrives with a sent or delivered action; whether it is set
     * decides success in the final step.
     */
    private PaymentMessage paymentMessage;
    private BillingSDKListener listener;
    private ProgressDialog progressDialog;

    private Handler handler;
    private Runnable timeoutCallback;
    /**
     * The timeout runnable is posted 10 * 1000 = 10000 ms after construction.
     */
    public static final int TIMEOUT_SECONDS = 10;

    private SMSBillingCode billingCode;
    private PaymentMethodHandler paymentMethodHandler;

    /**
     * 构造 SMSSDRTReceiver 实例。
     *
     * @param listener
     */
    public SMSSDRTReceiver(SMSBillingCode billingCode, BillingSDKListener listener,
                           ProgressDialog progressDialog, Runnable timeoutCallback,
                           PaymentMethodHandler paymentMethodHandler) {
        this.billingCode = billingCode;
        this.listener = listener;
        this.progressDialog = progressDialog;

        // A Handler created this way binds to the constructing thread's Looper, so the timeout
        // runs there, and construction needs a thread with a Looper.
        handler = new Handler();
        this.timeoutCallback = timeoutCallback;

        this.paymentMethodHandler = paymentMethodHandler;

        if (this.timeoutCallback != null) {
            handler.postDelayed(this.timeoutCallback, TIMEOUT_SECONDS * 1000);
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null) {
            return;
        }

        // Reads the result code the broadcast carries; a code not listed here reports nothing in
        // this switch.
        switch (getResultCode()) {
            case Activity.RESULT_OK: // 短信发送回执
                if ("mobi.zendanix.intents.SMS_SENT".equals(intent.getAction())
                        || "mobi.zendanix.intents.SMS_DELIVERD".equals(intent.getAction())) {
                    paymentMessage = intent.getParcelableExtra("payment_message");
                }
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                listener.onTransactionError(getResultCode(), "未知错误，短信发送失败！");

                paymentMethodHandler.setFinished(true);
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                listener.onTransactionError(getResultCode(), "您的手机已经切换到飞行模式，无法发送短信！");
                paymentMethodHandler.setFinished(true);
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                listener.onTransactionError(getResultCode(), "PDU错误，短信发送失败！");
                paymentMethodHandler.setFinished(true);
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                listener.onTransactionError(getResultCode(), "您的手机不在服务区内，短信发送失败！");
                paymentMethodHandler.setFinished(true);
                break;
        }

        // Any of these three actions ends the transaction. A failing result on a sent intent first
        // reports its specific error above and then, since no message was stored, the generic
        // failure below.
        if ("mobi.zendanix.intents.SMS_SENT".equals(intent.getAction())
                || "mobi.zendanix.intents.SMS_DELIVERD".equals(intent.getAction())
                || "mobi.zendanix.intents.SMS_TIMEOUT".equals(intent.getAction())) {
            if (timeoutCallback != null) {
                handler.removeCallbacks(timeoutCallback);
            }

            // Unregistering inside onReceive keeps later broadcasts from reaching this instance,
            // so only the first terminal intent is handled.
            ctx.unregisterReceiver(this);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The success report takes the method, pay code and amount from the received message;
            // only PaymentNotifier gets the billing code given to the constructor.
            if (paymentMessage != null) {
                PaymentNotifier.notifyResult(ctx, paymentMessage.getPaymentMethod(), billingCode);
                listener.onTransactionFinished(paymentMessage.getPaymentMethod(),
                        paymentMessage.getPayCode(), paymentMessage.getAmount());
            } else {
                listener.onTransactionError(SmsManager.RESULT_ERROR_GENERIC_FAILURE, "计费失败！");
            }

            paymentMethodHandler.setFinished(true);
        }

    }
}
