/*
 * Reports a finished payment to /billing/result only when a network is up and skips it otherwise;
 * it passes no callback, so the server's answer is dropped.
 */
package mobi.zendanix.sdk.billing;

import android.content.Context;

import mobi.zendanix.sdk.ZendaNixSDK;
import mobi.zendanix.sdk.billing.request.BillingRequests;
import mobi.zendanix.sdk.billing.sms.SMSBillingCode;

/**
 * 向计费服务器报告完成的支付。
 */
public class PaymentNotifier {

    public static void notifyResult(Context context, PaymentMethod method, SMSBillingCode code) {
        ZendaNixSDK sdk = ZendaNixSDK.getInstance(context);
        if (sdk.isNetworkAvaliable()) {
            sdk.makeRequest(BillingRequests.buildResultRequest(BillingSDK.getInstance(context),
                    method, code), null);
        }
    }
}
