/*
 * Caches one handler per payment method, building an SMSPaymentHandler on that method's asset the
 * first time the method is asked for. Later calls share its loaded codes and its finished flag.
 */
package mobi.zendanix.sdk.billing.method;

import java.util.EnumMap;
import java.util.Map;

import mobi.zendanix.sdk.billing.PaymentMethod;
import mobi.zendanix.sdk.billing.sms.SMSPaymentHandler;

/**
 * 每种支付方式保留一个处理者。
 */
public class PaymentMethodFactory {

    private static Map<PaymentMethod, PaymentMethodHandler> handlers =
            new EnumMap<PaymentMethod, PaymentMethodHandler>(PaymentMethod.class);

    public static synchronized PaymentMethodHandler create(PaymentMethod method) {
        PaymentMethodHandler handler = handlers.get(method);
        if (handler == null) {
            // EGAME reads china_telecom_egame.json, CHINA_UNICOM_WO_STORE reads
            // china_unicom_wostore.json, and the only other method, CHINA_MOBILE, reads
            // billing_codes.json.
            handler = new SMSPaymentHandler(method, method == PaymentMethod.EGAME
                    ? "china_telecom_egame.json" : method == PaymentMethod.CHINA_UNICOM_WO_STORE
                    ? "china_unicom_wostore.json" : "billing_codes.json");
            handlers.put(method, handler);
        }
        return handler;
    }
}
