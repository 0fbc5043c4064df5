/*
 * Base for one payment method's handler: attach and refresh load its state, and pay starts a
 * payment and reports through the listener. A finished flag, visible to any caller, marks whether
 * a new payment may start.
 */
package mobi.zendanix.sdk.billing.method;

import android.app.Activity;

import mobi.zendanix.sdk.billing.BillingSDK;
import mobi.zendanix.sdk.billing.BillingSDKListener;

/**
 * 支付方式的处理者。
 */
public abstract class PaymentMethodHandler {

    /**
     * Starts true so the first payment is allowed; SMSPaymentHandler.pay sets it to false once it
     * starts sending.
     */
    private boolean finished = true;

    public abstract void attach(BillingSDK sdk, Activity activity);

    public abstract void refresh(BillingSDK sdk);

    public abstract void pay(Activity activity, String payCode, double amount,
                             BillingSDKListener listener);

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
