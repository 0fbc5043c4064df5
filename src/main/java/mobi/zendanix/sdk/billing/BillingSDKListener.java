/*
 * Callbacks that report a finished payment with its method, code and amount, or an error code and
 * message.
 */
package mobi.zendanix.sdk.billing;

/**
 * 计费结果回调，由游戏实现。
 */
public interface BillingSDKListener {

    void onTransactionFinished(PaymentMethod method, String payCode, double amount);

    void onTransactionError(int code, String message);
}
